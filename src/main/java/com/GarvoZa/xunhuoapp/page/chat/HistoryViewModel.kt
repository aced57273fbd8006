/*
 * Holds the state for a paged, keyword-filtered chat history list and a search-history panel. A
 * keyword from search or useHistoryTerm is saved to the store and passed to loadFirst, which
 * resets paging before fetch requests a page from the repository. Page 1 replaces the items, later
 * pages are appended, and loadMore moves to the next page only when idle with more to load. Search
 * terms live in an optional SearchHistoryStore given through initStore, and suggestions filters
 * them by the current input.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.util.Log
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.chat.ChatHistoryRepository
import com.GarvoZa.xunhuoapp.api.chat.HistoryCellModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val repo: ChatHistoryRepository = ChatHistoryRepository()
) : ViewModel() {

    data class HistoryItem(
        val id: String,
        val title: String,
        val subTitle: String,
        val timeText: String
    )

    private val _items = MutableStateFlow<List<HistoryItem>>(emptyList())
    val items = _items.asStateFlow()

    private val _input = MutableStateFlow(TextFieldValue(""))//输入框内容
    val input = _input.asStateFlow()
    private val _loading = MutableStateFlow(false)//是否正在加载
    val loading = _loading.asStateFlow()
    private val _hasMore = MutableStateFlow(true)//是否还有更多数据（是否需要加载下一页）
    val hasMore = _hasMore.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword = _keyword.asStateFlow()

    // 是否展示历史搜索面板
    private val _showHistory = MutableStateFlow(false)
    val showHistory = _showHistory.asStateFlow()

    // 搜索历史
    private val _history = MutableStateFlow<List<String>>(emptyList())
    val history = _history.asStateFlow()
    /**
     * Stays null until initStore runs, and until then every history read, add, remove or clear
     * does nothing.
     */
    private var historyStore: SearchHistoryStore? = null

    private var pageNo = 1
    /**
     * With a total of 12, pages 1 to 3 bring the list to 5, 10 and 12 items, and hasMore turns
     * false after page 3.
     */
    private val pageSize = 5
    private var inflight: Job? = null

    /**
     * This runs before initStore can be called, so the first load saves no search term.
     */
    init {
        // 初次进来就展示全部
        loadFirst(kw = "")
    }

    fun initStore(store: SearchHistoryStore) {
        historyStore = store
        loadHistory()
    }

    // 依据输入筛选出匹配的历史记录
    val suggestions: StateFlow<List<String>> = combine(_input, _history) { text, hist ->
        val q = text.text
        // Matching is a plain case-sensitive contains, so typing "ab" matches "cab" but not "AB",
        // and at most 10 terms are kept.
        if (q.isBlank()) emptyList() else hist.filter { it.contains(q) }.take(10)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun showHistoryPanel(show: Boolean) {
        _showHistory.value = show
        if (show) loadHistory()
    }

    fun useHistoryTerm(term: String) {
        val t = term.trim()
        if (t.isEmpty()) return
        saveHistory(t)
        _input.value = TextFieldValue(t, TextRange(t.length))
        _showHistory.value = false
        loadFirst(t)
    }

    fun clearHistory() {
        historyStore?.clear()
        loadHistory()
    }
    fun deleteHistory(term: String) {
        historyStore?.remove(term)
        loadHistory()
    }

    /**
     * Any edit, including an empty one, reopens the history panel.
     */
    fun onInputChange(s: TextFieldValue) { _input.value = s
        _showHistory.value = true
    }
    fun clearInput() { _input.value = TextFieldValue("")
        _showHistory.value = true
    }

    fun search(kw: String) {
        val t = kw.trim()
        // t is never null here; input that is empty after trimming is ignored and not recorded.
        if (t.isNullOrEmpty()) return
        saveHistory(t)
        _input.value = TextFieldValue(t, TextRange(t.length))
        _showHistory.value = false
        loadFirst(t)
    }

    fun loadFirst(kw: String) {
        // A page still loading is cancelled, so a keyword submitted during a load is fetched.
        if (_loading.value) inflight?.cancel()
        _keyword.value = kw
        // The cursor goes to the end so the user can keep typing after the submitted keyword.
        _input.value = TextFieldValue(kw , TextRange(kw.length))
        pageNo = 1
        _hasMore.value = true
        // Clearing first means the UI never shows results from the old keyword under the new one.
        _items.value = emptyList()
        fetch()
    }

    fun loadMore() {
        // This guard stops a second request while one is in flight, and it also stops paging past
        // the total.
        if (_loading.value || !_hasMore.value) return
        pageNo++
        fetch()
    }

    private fun fetch() {
        Log.i("调用", "调用了加载")
        // Only the latest request may write items, so any earlier job is cancelled first.
        inflight?.cancel()
        inflight = viewModelScope.launch {
            _loading.value = true
            val result = repo.fetchPage(
                _keyword.value,
                pageNo,
                pageSize
            )
            if (result.isSuccess) {
                val (list, total) = result.getOrThrow()
                val mapped = list.map { it.toUi() }
                _items.value = if (pageNo == 1) mapped else _items.value + mapped
                // Example: 5 items loaded out of a total of 7 gives hasMore true, and the next
                // page brings 7 items, so it becomes false.
                _hasMore.value = _items.value.size < total
            }
            // After a failed later page, pageNo is set back so the next loadMore asks for the same
            // page again, and the items stay as they were.
            if (result.exceptionOrNull() != null && pageNo > 1) pageNo--
            _loading.value = false
        }
    }

    private fun loadHistory() {
        historyStore?.let { _history.value = it.getAll() }
    }

    private fun saveHistory(term: String) {
        // 保存到仓库
        historyStore?.add(term)
        // 刷新内存列表，驱动 UI 实时更新
        loadHistory()
    }

    private fun HistoryCellModel.toUi() = HistoryItem(id, title, subTitle, timeText)
}
