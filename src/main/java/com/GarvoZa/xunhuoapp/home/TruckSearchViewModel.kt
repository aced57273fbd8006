/*
 * Drives truck search through one StateFlow whose value each method replaces with a copy. Typing
 * picks HISTORY or SUGGEST mode and fetches rows after a 300 ms pause. Submitting or tapping a
 * history word switches to RESULT, moves the word to the front of a five-entry history saved in
 * SharedPreferences, and fetches immediately. Ask-price detail loads separately from the list.
 */
package com.GarvoZa.xunhuoapp.home

import android.app.Application

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.GarvoZa.xunhuoapp.api.home.HomeRepository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * - 历史：SharedPreferences 键 cars-history-record
 * - 输入：debounce 300ms 后按关键词拉取列表
 * - 搜索按钮：推入历史，进入 RESULT，并拉列表
 */
class TruckSearchViewModel(app: Application) : AndroidViewModel(app) {

    private val _ui = MutableStateFlow(TruckSearchUiState())
    val ui: StateFlow<TruckSearchUiState> = _ui.asStateFlow()

    private val sp by lazy {
        app.getSharedPreferences("cars_search_sp", android.content.Context.MODE_PRIVATE)
    }

    /**
     * Holds either the pending debounce or the running fetch. Cancelling it before starting either
     * keeps an older response from overwriting newer results.
     */
    private var searchJob: Job? = null

    /** 1) 加载历史 */
    fun loadHistory() {
        val raw = sp.getString(KEY_HISTORY, "") ?: ""
        // An empty stored string splits to one blank element, which the filter drops, so no saved
        // history yields an empty list.
        val list = raw.split("|").filter { it.isNotBlank() }
        _ui.value = _ui.value.copy(history = list)
    }

    /** 2) 保存历史（以 | 拼接） */
    private fun saveHistory(list: List<String>) {
        sp.edit().putString(KEY_HISTORY, list.joinToString("|")).apply()
    }

    /** 3) 清空 */
    fun clearHistory() {
        saveHistory(emptyList())
        _ui.value = _ui.value.copy(history = emptyList())
    }

    /** 4) 输入（带选区） */
    fun setKeyword(tfv: TextFieldValue) {
        _ui.value = _ui.value.copy(keyword = tfv, mode = if (tfv.text.isBlank()) TruckSearchMode.HISTORY else TruckSearchMode.SUGGEST)
        searchJob?.cancel()

        val kw = tfv.text
        if (kw.isBlank()) {
            _ui.value = _ui.value.copy(list = emptyList(), loading = false)
            return
        }
        searchJob = viewModelScope.launch {
            delay(INPUT_DEBOUNCE_MS)
            fetchList(kw)
        }
    }

    /** 5) 点“搜索”时：写入历史 + 进入结果页 */
    fun searchOrSubmit() {
        val current = _ui.value.keyword.text.trim()
        if (current.isBlank()) return

        // 历史写入（去重、最多 5 条、头插入）
        val newHist = (listOf(current) + _ui.value.history.filter { it != current }).take(HISTORY_MAX)
        saveHistory(newHist)
        _ui.value = _ui.value.copy(history = newHist, mode = TruckSearchMode.RESULT)

        // 直接拉列表
        fetchList(current)
    }

    /** 6) 点击历史词：填充并提交 */
    fun clickHistory(h: String) {
        _ui.value = _ui.value.copy(
            keyword = TextFieldValue(h, TextRange(h.length)),
            mode = TruckSearchMode.RESULT
        )
        // 历史写入（去重、最多 5 条、头插入）
        val newHist = (listOf(h) + _ui.value.history.filter { it != h }).take(HISTORY_MAX)
        saveHistory(newHist)
        _ui.value = _ui.value.copy(history = newHist)
        fetchList(h)
    }

    /** 加载搜索列表 */
    private fun fetchList(kw: String) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true)
            runCatching {
                // Fetches page 1 with 50 rows. ensureActive after the call stops a fetch that was
                // cancelled mid-request from writing its rows.
                HomeRepository.loadCarPriceList(1, 50, null, kw).also { ensureActive() }
            }.onSuccess { page ->
                _ui.value = _ui.value.copy(list = page.records, loading = false)
            }.onFailure {
                // runCatching also catches cancellation. Rethrowing it keeps a superseded fetch
                // from clearing the list and resetting loading under the newer fetch.
                if (it is CancellationException) throw it
                _ui.value = _ui.value.copy(list = emptyList(), loading = false)
            }
        }
    }

    companion object {
        private const val KEY_HISTORY = "cars-history-record"
        /**
         * Each insert trims the history to this many entries, dropping the oldest from the end.
         */
        private const val HISTORY_MAX = 5
        private const val INPUT_DEBOUNCE_MS = 300L
    }

    // —— 询价详情 ———
    fun openAskPrice(id: Long) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(askPriceLoading = true, askPriceDetail = null, askPriceError = null)
            // A null detail is the only failure signal here, and it becomes the error message
            // below.
            val detail = HomeRepository.loadCarDetail(id)
            if (detail != null) {
                _ui.value = _ui.value.copy(askPriceLoading = false, askPriceDetail = detail, askPriceError = null)
            } else {
                _ui.value = _ui.value.copy(askPriceLoading = false, askPriceError = "加载询价信息失败，请重试")
            }
        }
    }
    fun closeAskPrice() {
        // Returns the three ask-price fields to the same empty state that openAskPrice sets before
        // it loads.
        _ui.value = _ui.value.copy(askPriceLoading = false, askPriceDetail = null, askPriceError = null)
    }
}
