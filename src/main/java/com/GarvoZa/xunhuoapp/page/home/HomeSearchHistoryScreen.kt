/*
 * Full-screen cargo search. A text field and the 搜索 button drive MainViewModel's search, and the
 * last five distinct keywords are kept in SharedPreferences. The view model's hasSearched flag
 * decides the body: history chips before a search, the result list after one. Each search writes
 * the keyword to the view model, starts searchCargoList, then moves the keyword to the front of
 * the history and saves it.
 */
package com.GarvoZa.xunhuoapp.page.home

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.utils.safePopBackStack
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.viewmodel.MainViewModel

/**
 * Key under which the history is saved as one string, with keywords joined by "|".
 */
private const val CARGO_HISTORY_KEY = "cargo-history-record"

/** 首页搜索：按关键词搜货源（CargoSearch[keywords]），最近 5 次搜索可点选；结果点开货源详情。 */
@Composable
fun HomeSearchHistoryScreen(nav: NavController, vm: MainViewModel, onItemClick: (CargoItem) -> Unit) {
    val prefs = LocalContext.current.getSharedPreferences("xk_pref", Context.MODE_PRIVATE)
    val searchText = vm.searchText.collectAsState()
    val results = vm.searchResults.collectAsState()
    val loading = vm.isLoading.collectAsState()
    val hasSearched = vm.hasSearched.collectAsState()
    val error = vm.errorMessage.collectAsState()
    // The saved string is split on "|" and blank parts are dropped, so a missing key gives an
    // empty list. Prefs are read only when this state is first remembered; after that, this state
    // is the source and prefs only mirror it.
    val history = remember { mutableStateOf(prefs.getString(CARGO_HISTORY_KEY, "").orEmpty().split("|").filter { it.isNotBlank() }) }
    // Input is trimmed, and an empty result is ignored, so a blank query neither searches nor
    // changes the history.
    val search = { word: String ->
        val key = word.trim()
        if (key.isNotEmpty()) {
            vm.setSearchText(key)
            vm.setHasSearched(true)
            vm.searchCargoList(key)
            // Moves the keyword to the front, drops its older copy and keeps five. From [a, b, c,
            // d, e], searching f gives [f, a, b, c, d]; searching c gives [c, a, b, d, e].
            history.value = (listOf(key) + history.value.filter { it != key }).take(5)
            // apply() writes asynchronously; the in-memory list is already updated, so the UI does
            // not wait for the write.
            prefs.edit().putString(CARGO_HISTORY_KEY, history.value.joinToString("|")).apply()
        }
    }

    Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Resets the results and the searched flag in the view model before popping, so the
            // next visit starts on the history view.
            IconButton(onClick = { vm.clearSearchResults(); vm.setHasSearched(false); safePopBackStack(nav) }) {
                Icon(painterResource(R.drawable.ic_back), contentDescription = "返回")
            }
            Box(
                Modifier.weight(1f).height(36.dp).clip(RoundedCornerShape(18.dp)).background(Color(0xFFF5F6FA)).padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Each edit goes to the view model, and emptying the field returns to the history
                // view without clearing the old results. The IME Search key runs the same search
                // as the 搜索 text.
                BasicTextField(
                    searchText.value, { vm.setSearchText(it); if (it.isEmpty()) vm.setHasSearched(false) }, Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontSize = 14.sp, color = Color(0xFF141E33)), singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search(searchText.value) }),
                    decorationBox = { inner -> HomeSearchPlaceholder(searchText, inner) },
                )
            }
            Text("搜索", Modifier.clickable { search(searchText.value) }.padding(start = 12.dp), color = Color(0xFF23B6B0), fontSize = 15.sp)
        }
        // History is shown only before a search and only when it has entries; otherwise this area
        // stays blank.
        if (!hasSearched.value) {
            if (history.value.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("历史搜索", Modifier.weight(1f), color = Color(0xFF353535), fontSize = 14.sp)
                    // Clearing empties the in-memory list and removes the key from prefs at the
                    // same time.
                    Icon(
                        painterResource(R.drawable.ic_history_trash), contentDescription = "清空历史",
                        Modifier.size(18.dp).clickable { history.value = emptyList(); prefs.edit().remove(CARGO_HISTORY_KEY).apply() },
                        tint = Color(0xFFB0B7C3),
                    )
                }
                // Chips scroll sideways, so all five keywords fit on one line. Tapping a chip runs
                // that search again and moves the keyword to the front.
                Row(Modifier.padding(horizontal = 16.dp).horizontalScroll(rememberScrollState())) {
                    history.value.forEach { word ->
                        Text(
                            word,
                            Modifier.padding(end = 10.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF5F6FA))
                                .clickable { search(word) }.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = Color(0xFF353535), fontSize = 13.sp,
                        )
                    }
                }
            }
        } else Box(Modifier.fillMaxSize()) {
            val list = results.value
            // SearchResultsItemContent returns the composable drawn for each index, and a 12dp
            // spacer follows every row.
            val row = SearchResultsItemContent(list, onItemClick)
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                items(list.size) { i ->
                    row.invoke(this, i)
                    Spacer(Modifier.height(12.dp))
                }
            }
            // The tip is chosen in priority order: loading, then error, then empty list. It is
            // drawn over the center of the list, so any rows already in the list stay visible
            // under 搜索中… while a new search runs.
            val tip = when {
                loading.value -> "搜索中…"
                error.value != null -> error.value
                list.isEmpty() -> "暂无相关货源"
                else -> null
            }
            tip?.let { Text(it, Modifier.align(Alignment.Center), color = Color(0xFF9AA1A9), fontSize = 14.sp) }
        }
    }
}
