/*
 * Drives the green-channel category list: categories load once, the first of each level is
 * selected, and each change of category or keyword resets paging and calls refresh to fetch page
 * one, while loadMore appends later pages. All results go through one MutableStateFlow of
 * GreenUiState, exposed read-only as ui. refreshJob and loadMoreJob let refresh cancel requests
 * still in flight, so a stale response cannot overwrite newer state.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.home.GreenCategoryNode
import com.GarvoZa.xunhuoapp.api.home.HomeRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GreenChannelViewModel : ViewModel() {

    private val _ui = MutableStateFlow(GreenUiState())
    val ui: StateFlow<GreenUiState> = _ui.asStateFlow()

    /**
     * Handles for the page-one and next-page requests; refresh cancels both before it starts.
     */
    private var refreshJob: Job? = null
    private var loadMoreJob: Job? = null

    fun initOnce() {
        // Loaded categories mean init already succeeded; a failed load leaves firstCats empty, so
        // a later call retries.
        if (_ui.value.firstCats.isNotEmpty()) return

        viewModelScope.launch {
            runCatching { HomeRepository.loadGreenCategories() }
                .onSuccess { first ->
                    val firstId = first.firstOrNull()?.id
                    // The default second level is the first top category's children; with no
                    // categories both ids stay null and refresh only clears the loading flags.
                    val seconds = first.firstOrNull()?.children.orEmpty()
                    val secondId = seconds.firstOrNull()?.id

                    _ui.value = _ui.value.copy(
                        firstCats = first,
                        firstId = firstId,
                        secondCats = seconds,
                        secondId = secondId
                    )
                    refresh()
                }
                .onFailure {
                    _ui.value = _ui.value.copy(errorMsg = it.message)
                }
        }
    }

    fun selectFirst(node: GreenCategoryNode) {
        val seconds = node.children.orEmpty()
        _ui.value = _ui.value.copy(
            firstId = node.id,
            secondCats = seconds,
            secondId = seconds.firstOrNull()?.id,
            pageNo = 1,
            total = 0,
            list = emptyList()
        )
        refresh()
    }

    fun selectSecond(node: GreenCategoryNode) {
        _ui.value = _ui.value.copy(
            secondId = node.id,
            pageNo = 1,
            total = 0,
            list = emptyList()
        )
        refresh()
    }

    fun setKeyword(kw: String) {
        _ui.value = _ui.value.copy(
            keyword = kw,
            pageNo = 1,
            total = 0,
            list = emptyList()
        )
        refresh()
    }

    fun refresh() {
        val s = _ui.value
        val f = s.firstId
        val ss = s.secondId
        // Cancelling before the id check stops a pending page from the old selection landing after
        // a switch.
        refreshJob?.cancel()
        loadMoreJob?.cancel()
        // Without both category ids no request is made and the loading flags are cleared.
        if (f == null || ss == null) { _ui.value = _ui.value.copy(loading = false, loadingMore = false); return }

        refreshJob = viewModelScope.launch {
            // The request reads the snapshot s taken before launch, so keyword and page size are
            // those at call time.
            _ui.value = _ui.value.copy(loading = true, loadingMore = false, errorMsg = null)

            runCatching {
                HomeRepository.loadGreenList(
                    pageNo = 1,
                    pageSize = s.pageSize,
                    firstCategoryId = f,
                    secondCategoryId = ss,
                    keyword = s.keyword
                )
            }.onSuccess { p ->
                ensureActive()
                // ensureActive throws if a newer refresh cancelled this job, so only the latest
                // request writes here; in onFailure it likewise keeps a cancellation from
                // appearing as an error message.
                _ui.value = _ui.value.copy(
                    loading = false,
                    pageNo = 1,
                    total = p.total,
                    list = p.records
                )
            }.onFailure {
                ensureActive()
                _ui.value = _ui.value.copy(loading = false, errorMsg = it.message)
            }
        }
    }

    fun loadMore() {
        val s = _ui.value
        // Either flag set means a request is running, and skipping avoids fetching the same page
        // twice.
        if (s.loadingMore || s.loading) return
        // 总数未知（<=0）时仍允许继续加载
        if (s.list.size >= s.total && s.total > 0) return

        loadMoreJob = viewModelScope.launch {
            _ui.value = _ui.value.copy(loadingMore = true, errorMsg = null)
            // Example: at pageNo 2 with 40 of 55 items, page 3 is requested; on success the list
            // holds 40 plus the new records and pageNo becomes 3, and once the list reaches 55 the
            // guard above stops further calls.
            val next = s.pageNo + 1

            runCatching {
                HomeRepository.loadGreenList(
                    pageNo = next,
                    pageSize = s.pageSize,
                    firstCategoryId = s.firstId,
                    secondCategoryId = s.secondId,
                    keyword = s.keyword
                )
            }.onSuccess { p ->
                ensureActive()
                _ui.value = _ui.value.copy(
                    loadingMore = false,
                    pageNo = next,
                    total = p.total,
                    list = s.list + p.records
                )
            }.onFailure {
                ensureActive()
                _ui.value = _ui.value.copy(loadingMore = false, errorMsg = it.message)
            }
        }
    }
}
