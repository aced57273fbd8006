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

/**
 * Holds no state of its own: every value is read from state.value and every event goes to model.
 */
private class TruckSearchScreenContent(
    private val model: TruckSearchViewModel,
    private val manager: FocusManager,
    private val requester: FocusRequester,
    private val controller: NavController,
    private val controller1: SoftwareKeyboardController?,
    private val state: State<TruckSearchUiState>
) {
    @Composable
    operator fun invoke(inner: PaddingValues) {
        // The search bar always stays on top; the block below it depends on the current mode.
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
                keyword = state.value.keyword,
                onChange = { model.setKeyword(it) },
                onClear = { model.setKeyword(TextFieldValue("")) },
                onSearch = {
                    // 收起键盘 + 执行搜索
                    manager.clearFocus()
                    model.searchOrSubmit()
                },
                focusRequester = requester
            )

            // Exactly one block is shown for each mode, and each redraw reads the mode again.
            when (state.value.mode) {
                TruckSearchMode.HISTORY -> {
                    HistoryBlock(
                        items = state.value.history,
                        onClickHistory = { h ->
                            model.clickHistory(h)
                            manager.clearFocus()
                        },
                        onClearAll = { model.clearHistory() }
                    )
                }

                TruckSearchMode.SUGGEST -> {
                    // A picked suggestion goes through clickHistory, so it acts the same as
                    // tapping a history entry and then drops focus.
                    SuggestPlainList(
                        fullInput = state.value.keyword.text,
                        suggestions = state.value.list,
                        onPick = { name ->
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
                    // when the id is null. The keyboard step is skipped when controller1 is null.
                    ResultListMarketStyle(
                        items = state.value.list,
                        loading = state.value.loading,
                        onOpenDetail = { car ->
                            val id = car.id ?: return@ResultListMarketStyle
                            controller.navigate("truck_detail/$id")
                        },
                        onOpenAsk = { car ->
                            manager.clearFocus()
                            controller1?.hide()
                            car.id?.let { model.openAskPrice(it) }
                        },
                    )
                }

            }
        }
    }
}
