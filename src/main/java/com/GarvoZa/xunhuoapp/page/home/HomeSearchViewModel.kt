/*
 * Drives the home search screen by publishing HomeSearchUiState through a StateFlow, where each
 * action replaces the whole snapshot with a copy. init must run first so the SharedPreferences
 * handle exists; until then, history is neither loaded nor saved. onSearch fetches page 1 and puts
 * the keyword at the front of the history, and loadMoreIfNeeded appends later pages. A generation
 * counter, bumped by each search, lets a late load-more result be dropped.
 */
package com.GarvoZa.xunhuoapp.page.home

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.home.HomePageResult
import com.GarvoZa.xunhuoapp.api.home.HomeRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeSearchViewModel : ViewModel() {

    private val _ui = MutableStateFlow(HomeSearchUiState())
    val ui: StateFlow<HomeSearchUiState> = _ui.asStateFlow()

    private var sp: SharedPreferences? = null
    /**
     * Incremented on every non-blank search; loadMoreIfNeeded captures it and discards its page if
     * the value has changed.
     */
    private var searchGen = 0
    private val SP_KEY = "content-history-record"

    fun init(context: Context) {
        // Runs only once, so later calls keep the existing handle and do not reload history.
        if (sp == null) {
            sp = context.getSharedPreferences("xk_pref", Context.MODE_PRIVATE)
            val set = sp?.getStringSet(SP_KEY, emptySet()) ?: emptySet()
            _ui.value = _ui.value.copy(history = set.toList())
        }
    }

    private fun saveHistory(list: List<String>) {
        // Stored as a set, so the newest-first order kept in memory is not guaranteed to survive a
        // reload.
        sp?.edit()?.putStringSet(SP_KEY, list.toSet())?.apply()
    }

    fun setKeyword(tfv: TextFieldValue) {
        _ui.value = _ui.value.copy(keyword = tfv)
        if (tfv.text.isEmpty()) {
            // 清空输入时仅切换到历史面板，不触发请求
            _ui.value = _ui.value.copy(isShowHistory = true, items = emptyList(), total = 0, pageNo = 1)
        }
    }

    fun clearKeyword() {
        val st = _ui.value
        _ui.value = st.copy(keyword = TextFieldValue(""), isShowHistory = true, items = emptyList(), total = 0, pageNo = 1)
    }

    fun clearHistory() {
        saveHistory(emptyList())
        _ui.value = _ui.value.copy(history = emptyList())
    }

    fun clickHistory(word: String) {
        // Puts the cursor at the end of the word before searching.
        _ui.value = _ui.value.copy(keyword = TextFieldValue(word, TextRange(word.length)))
        onSearch()
    }

    fun onSearch() {
        val st = _ui.value
        val key = st.keyword.text
        if (key.isBlank()) {
            _ui.value = _ui.value.copy(isShowHistory = true)
            return
        }
        searchGen++
        viewModelScope.launch {
            // Clears the old results and resets to page 1 before the request, so the list shows
            // only the new search.
            _ui.value = _ui.value.copy(isShowHistory = false, loading = true, items = emptyList(), total = 0, pageNo = 1)
            val page = 1
            val pageSize = st.pageSize
            val res = runCatching {
                HomeRepository.loadListWithSearch(page, pageSize, null, key)
            }.getOrElse { HomePageResult() }
            _ui.value = _ui.value.copy(items = res.records, total = res.total, pageNo = page, loading = false)
            // 写历史：最新在前，去重，限制 5 条
            if (key.isNotBlank()) {
                // Example: history [a,b,c,d,e] with key c gives [c,a,b,d,e]; key f gives
                // [f,a,b,c,d].
                val list = (listOf(key) + _ui.value.history.filter { it != key }).take(5)
                saveHistory(list)
                _ui.value = _ui.value.copy(history = list)
            }
        }
    }

    fun loadMoreIfNeeded() {
        val st = _ui.value
        if (st.loading || st.loadingMore) return
        // Stops once every item is loaded; when total is 0, this check does not stop the call.
        if (st.items.size >= st.total && st.total > 0) return
        val gen = searchGen
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loadingMore = true)
            // Uses the snapshot taken at call time, so the page and keyword match the list being
            // extended.
            val nextPage = st.pageNo + 1
            val pageSize = st.pageSize
            val key = st.keyword.text
            val res = runCatching {
                HomeRepository.loadListWithSearch(nextPage, pageSize, null, key)
            }.getOrElse {
                _ui.value = _ui.value.copy(loadingMore = false)
                return@launch
            }
            // A search started during the request changed searchGen, so this page belongs to an
            // older keyword and is dropped.
            if (gen != searchGen) {
                _ui.value = _ui.value.copy(loadingMore = false)
                return@launch
            }
            // Appends to the snapshot's items, which match the current list because any new search
            // has already been filtered out above.
            _ui.value = _ui.value.copy(
                items = st.items + res.records,
                total = res.total,
                pageNo = nextPage,
                loadingMore = false
            )
        }
    }
}
