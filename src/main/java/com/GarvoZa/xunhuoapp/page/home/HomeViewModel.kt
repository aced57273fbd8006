/*
 * Holds the home header state in a single StateFlow of HomeUiState, which is changed only by
 * copying the current value. load fetches banners and then the unread count in one coroutine, and
 * toggleExpanded flips the panel flag.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.home.BannerVO
import com.GarvoZa.xunhuoapp.api.home.HomeRepository
import com.GarvoZa.xunhuoapp.api.profile.ProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 首页顶部与表头：未读消息数、Banner、频道面板是否展开。 */
data class HomeUiState(
    val unreadNotifyCount: Int = 0,
    val banners: List<BannerVO> = emptyList(),
    val expanded: Boolean = false,
)

class HomeViewModel : ViewModel() {

    private val _ui = MutableStateFlow(HomeUiState())
    val ui: StateFlow<HomeUiState> = _ui.asStateFlow()

    /** 首页 Banner（默认位置）与未读消息数；失败时保留原值。 */
    fun load() {
        viewModelScope.launch {
            // runCatching stops a failed banner request from ending the coroutine, so the unread
            // count is still fetched afterwards.
            runCatching { HomeRepository.loadBanners() }.onSuccess { _ui.value = _ui.value.copy(banners = it) }
            // This runs after the banner call finishes, not in parallel with it.
            ProfileRepository().getUnreadCount().onSuccess { _ui.value = _ui.value.copy(unreadNotifyCount = it.toInt()) }
        }
    }

    fun toggleExpanded() {
        _ui.value = _ui.value.copy(expanded = !_ui.value.expanded)
    }
}
