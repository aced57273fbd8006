/*
 * Loads one help article for the detail screen. load fetches the whole help list from the
 * repository and picks an entry by two indexes. The loading state, title, HTML body or error is
 * exposed through uiState, which only setState writes.
 */
package com.GarvoZa.xunhuoapp.page.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.GarvoZa.xunhuoapp.api.profile.HelpCenterRepository

import kotlinx.coroutines.launch

/** 帮助中心详情页ViewModel:按路由下标从帮助列表中取详情 */
class HelpCenterDetailViewModel(
    private val repo: HelpCenterRepository = HelpCenterRepository()
) : ViewModel() {
    /**
     * Starts with loading set to true, so the screen shows progress before load is first called.
     */
    var uiState by mutableStateOf(HelpCenterDetailUiState(loading = true))
        private set

    private fun setState(reducer: HelpCenterDetailUiState.() -> HelpCenterDetailUiState) {
        uiState = uiState.reducer()
    }

    /** 从帮助列表按[firstIndex]下标找大类再按[secondIndex]找小节的详情 */
    fun load(firstIndex: Int, secondIndex: Int) {
        viewModelScope.launch {
            setState { copy(loading = true, errorMsg = null) }
            repo.fetchHelpList().onSuccess { list ->
                val detail = list.getOrNull(firstIndex)?.detailList?.getOrNull(secondIndex)
                // An index out of range at either level, or a null detailList, gives null here, so
                // the result is the "not found" error instead of an exception.
                if (detail == null) {
                    setState { copy(loading = false, errorMsg = "未找到详情") }
                } else {
                    setState {
                        copy(loading = false, title = detail.title.orEmpty(), contentHtml = detail.content.orEmpty(), errorMsg = null)
                    }
                }
            }.onFailure { e -> setState { copy(loading = false, errorMsg = e.message ?: "加载失败") } }
        }
    }
}
