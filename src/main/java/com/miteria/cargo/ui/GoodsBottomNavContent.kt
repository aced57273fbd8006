/*
 * Shows the app bottom navigation bar with the goods tab marked as current, passing on the
 * voice-wake flag, the auth view model and a mall path. Tapping that tab again scrolls the
 * all-cargo list back to its first item. This only happens when the all-cargo tab is showing, no
 * refresh, load-more or initial load is running, and the list has items.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.page.common.AppBottomNavBar
import com.GarvoZa.xunhuoapp.page.common.BottomTab
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.viewmodel.CargoListTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 货源页底部导航栏；再次点击当前标签时滚动到列表顶部。
 */
internal class GoodsBottomNavContent(
    private val navController: NavHostController,
    private val isVoiceMode: Boolean,
    private val authVm: AuthViewModel,
    private val currentTab: CargoListTab,
    private val isRefreshing: Boolean,
    private val isLoadingMore: Boolean,
    private val isLoading: Boolean,
    private val goodsCargoList: List<CargoItem>,
    private val scope: CoroutineScope,
    private val allCargoListState: LazyListState,
) {

    @Composable
    fun Content() {
        AppBottomNavBar(
            nav = navController,
            currentTab = BottomTab.GOODS,
            voiceWakeEnabled = isVoiceMode,
            mallPath = "pages/index/mall",
            authVm = authVm,
            onReselect = {
                if (currentTab == CargoListTab.ALL_CARGO &&
                    !isRefreshing &&
                    !isLoadingMore &&
                    !isLoading &&
                    goodsCargoList.isNotEmpty()
                ) {
                    // animateScrollToItem suspends, so it runs in the given scope. Tapping the tab
                    // during a refresh, for example, does nothing.
                    scope.launch { allCargoListState.animateScrollToItem(0) }
                }
            }
        )
    }
}
