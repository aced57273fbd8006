/*
 * Shows the shared bottom navigation bar with the home tab marked as current. A repeat tap on that
 * tab becomes an animated scroll back to the first list item.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.page.common.AppBottomNavBar
import com.GarvoZa.xunhuoapp.page.common.BottomTab
import com.miteria.cargo.data.CargoItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 底栏 `AppBottomNavBar`：点击首页 Tab 时，若空闲且列表非空则滚回顶部。
 */
internal class HomeBottomBarContent(
    private val nav: NavController,
    private val isVoiceMode: Boolean,
    private val authVm: AuthViewModel,
    private val isRefreshing: State<Boolean>,
    private val isLoadingMore: State<Boolean>,
    private val isLoading: State<Boolean>,
    private val homeCargoList: State<List<CargoItem>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke() {
        AppBottomNavBar(
            nav = nav,
            currentTab = BottomTab.HOME,
            voiceWakeEnabled = isVoiceMode,
            mallPath = "pages/index/mall",
            authVm = authVm,
            onReselect = {
                val busy = isRefreshing.value ||
                    isLoadingMore.value ||
                    isLoading.value
                if (!busy && homeCargoList.value.isNotEmpty()) {
                    // animateScrollToItem suspends, so it is launched in the supplied coroutine
                    // scope.
                    scope.launch { listState.animateScrollToItem(0) }
                }
            },
        )
    }
}
