/*
 * Lays out the truck search screen: a search bar on top, then one block chosen by the mode in
 * state. Every user action is forwarded to TruckSearchViewModel. This class only reads state.value
 * and never writes it, so the screen changes when the model updates that state. History and
 * suggestion taps both go through clickHistory and then drop focus. Result taps either navigate by
 * id or call openAskPrice.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.navigation.NavController

private class TruckSearchScreenContent(
    private val model: TruckSearchViewModel,
    private val manager: FocusManager,
    private val requester: FocusRequester,
    private val controller: NavController,
    private val keyboardController: SoftwareKeyboardController?,
    private val state: State<TruckSearchUiState>
) {
    @Composable
    operator fun invoke(inner: PaddingValues) {
        // The padding is applied before background, so the white fills only the area inside the
        // scaffold insets. In the search bar, onClear resets the field through setKeyword with an
        // empty TextFieldValue, and onSearch clears focus before searchOrSubmit.
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部搜索条
            SearchBarRow(
                value = state.value.keyword,
                onValueChange = { model.setKeyword(it) },
                onClear = { model.setKeyword(TextFieldValue("")) },
                onSearch = {
                    // 收起键盘 + 执行搜索
                    manager.clearFocus()
                    model.searchOrSubmit()
                },
                requester = requester
            )

            // Only one block is shown at a time, picked from state.value.mode, so a mode change in
            // the model swaps the whole area below the search bar.
            when (state.value.mode) {
                TruckSearchMode.HISTORY -> {
                    // A history tap calls clickHistory first and clears focus afterwards. The
                    // clear action calls only clearHistory and leaves focus as it is.
                    HistoryBlock(
                        list = state.value.history,
                        onItemClick = { h ->
                            model.clickHistory(h)
                            manager.clearFocus()
                        },
                        onClear = { model.clearHistory() }
                    )
                }

                TruckSearchMode.SUGGEST -> {
                    // q is the plain text of the keyword field, not the TextFieldValue. The list
                    // is the same state.value.list that RESULT mode shows. Unlike onInquire, this
                    // tap clears focus but does not call keyboardController.
                    SuggestPlainList(
                        q = state.value.keyword.text,
                        list = state.value.list,
                        onItemClick = { name ->
                            // 与历史一致的语义：点了直接当一次历史搜索
                            model.clickHistory(name)
                            manager.clearFocus()
                        }
                    )
                }


                TruckSearchMode.RESULT -> {
                    // Uses the same list as SUGGEST, read here as results. A car with a null id
                    // opens nothing. Otherwise the id becomes the route path, so id 42 gives
                    // "truck_detail/42". Asking a price clears focus and hides the keyboard even
                    // when the id is null. The keyboard step is skipped when keyboardController is null.
                    ResultListMarketStyle(
                        list = state.value.list,
                        loading = state.value.loading,
                        onItemClick = { car ->
                            val id = car.id ?: return@ResultListMarketStyle
                            controller.navigate("truck_detail/$id")
                        },
                        onInquire = { car ->
                            manager.clearFocus()
                            keyboardController?.hide()
                            car.id?.let { model.openAskPrice(it) }
                        },
                    )
                }

            }
        }
    }
}
