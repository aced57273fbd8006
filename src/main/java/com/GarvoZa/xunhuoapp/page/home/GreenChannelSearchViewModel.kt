/*
 * Keeps the green-channel search screen's state in one StateFlow and switches it between history,
 * suggestion and result modes. Typing updates the keyword and starts a debounced fetch. Submitting
 * a search or tapping a history item fetches at once and moves the keyword to the front of the
 * saved history. At most one debounce wait and one request run at a time: each new one cancels the
 * one before it.
 */
package com.GarvoZa.xunhuoapp.page.home

import android.app.Application
import android.content.Context.MODE_PRIVATE
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.home.HomeRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 作用：绿色通道搜索页ViewModel，管理搜索状态、历史记录、防抖与接口请求 。
 *
 */
class GreenChannelSearchViewModel(app:Application):AndroidViewModel(app) {

    /**
     * Single source of UI state. Every method writes a copy of the current value, so fields it
     * does not name are kept.
     */
    private val _ui = MutableStateFlow(GreenSearchUiState())
    val ui: StateFlow<GreenSearchUiState> = _ui.asStateFlow()

    private val sp by lazy { app.getSharedPreferences("green_search_sp", MODE_PRIVATE) }

    companion object {
        /**
         * History is stored as one string, joined with "|".
         */
        private const val KEY_HISTORY = "green-history-record"
        /**
         * Caps how many history entries are kept.
         */
        private const val HISTORY_MAX = 5
        private const val INPUT_DEBOUNCE_MS = 300L
    }

    /**
     * searchJob is only the debounce wait. fetchJob is the request itself. They are cancelled
     * separately so a submit can stop a pending wait without losing a request already running.
     */
    private var searchJob: Job? = null
    private var fetchJob: Job? = null

    /**
     * 作用：初始化加载本地历史记录。
     *
     */
    fun loadHistory() {
        // A missing or empty stored value gives an empty list, because blank pieces are filtered
        // out.
        val history = sp.getString(KEY_HISTORY, "")?.split("|")?.filter { it.isNotBlank() } ?: emptyList()
        _ui.value = _ui.value.copy(history = history)
    }

    /**
     * 作用：保存历史记录到本地存储。
     *
     */
    private fun saveHistory(list: List<String>) {
        val value = list.joinToString("|")
        sp.edit().putString(KEY_HISTORY, value).apply()
    }

    /**
     * 作用：清空本地历史记录。
     *
     */
    fun clearHistory() {
        saveHistory(emptyList())
        _ui.value = _ui.value.copy(history = emptyList())
    }

    /**
     * 作用：实时监听输入内容，防抖后刷新推荐列表。
     *
     */
    fun setKeyword(tfv: TextFieldValue) {
        val keyword = tfv.text
        val isBlank = keyword.isBlank()
        _ui.value = _ui.value.copy(
            keyword = tfv,
            inputChanged = true,
            keywordBlank = isBlank,
            mode = if (isBlank) GreenSearchMode.HISTORY else GreenSearchMode.SUGGEST
        )
        // Cancel both jobs so an older keyword's response cannot overwrite this one's list.
        searchJob?.cancel()
        fetchJob?.cancel()
        if (isBlank) {
            _ui.value = _ui.value.copy(list = emptyList(), loading = false)
            return
        }
        // Debounce: typing "a" then "ab" within 300 ms cancels the first wait, so only "ab" is
        // fetched.
        searchJob = viewModelScope.launch {
            delay(INPUT_DEBOUNCE_MS)
            fetchSearchList(keyword)
        }
    }

    /**
     * 作用：执行搜索并更新历史记录，切换到结果模式。
     *
     */
    fun searchOrSubmit() {
        val keyword = _ui.value.keyword.text.trim()
        if (keyword.isBlank()) return
        // Moves the keyword to the front without duplicates, then keeps five. For example, [b, a]
        // plus "a" gives [a, b].
        val newHistory = (listOf(keyword) + _ui.value.history.filter { it != keyword }).take(HISTORY_MAX)
        saveHistory(newHistory)
        _ui.value = _ui.value.copy(
            inputChanged = false,
            keywordBlank = false,
            history = newHistory,
            mode = GreenSearchMode.RESULT
        )
        searchJob?.cancel()
        // Fetches right away, skipping the debounce.
        fetchSearchList(keyword)
    }

    /**
     * 作用：点击历史记录，回填关键字并展示结果。
     *
     */
    fun clickHistory(h: String) {
        val tfv = TextFieldValue(h, selection = TextRange(h.length))
        _ui.value = _ui.value.copy(
            keyword = tfv,
            inputChanged = false,
            keywordBlank = false,
            mode = GreenSearchMode.RESULT
        )
        searchJob?.cancel()
        fetchSearchList(h)
        val newHistory = (listOf(h) + _ui.value.history.filter { it != h }).take(HISTORY_MAX)
        saveHistory(newHistory)
        _ui.value = _ui.value.copy(history = newHistory)
    }

    private fun fetchSearchList(keyword: String) {
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true)
            runCatching {
                HomeRepository.loadGreenList(1, 50, null, null, keyword)
            }.onSuccess { page ->
                _ui.value = _ui.value.copy(list = page.records, loading = false)
            }.onFailure {
                // Rethrow cancellation so a superseded request does not clear the list or reset
                // loading.
                if (it is CancellationException) throw it
                _ui.value = _ui.value.copy(list = emptyList(), loading = false)
            }
        }
    }

}
