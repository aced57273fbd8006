/*
 * Assembles the home tab. It collects list, loading and filter state from ViewModelHome, plus
 * banners and the unread count from HomeViewModel, and hands them to HomeScreenContent and
 * HomeBottomBarContent inside a transparent Scaffold over the gradient background. Local flags
 * decide which overlay is drawn on top: the region picker for the from or to side, the
 * location-permission gate, or the city bottom sheet. Region choices are written back with
 * saveFilterHomeAddress, and city choices go into selectedCity. Effects feed the pull-to-refresh
 * offset, the saved filter criteria and the list scroll position back into view-model or local
 * state.
 */
package com.GarvoZa.xunhuoapp.page.home

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.main.permissions.LocationPermissionUtils
import com.GarvoZa.xunhuoapp.page.common.HomeGradientBackground
import com.GarvoZa.xunhuoapp.page.home.HomeScreen.CityPickerBottomSheet
import com.GarvoZa.xunhuoapp.utils.NavScriptRouter
import com.miteria.cargo.core.AppContainer
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.filter.rememberFilterState
import com.miteria.cargo.ui.RegionPickerScreen
import com.miteria.cargo.viewmodel.ViewModelHome
import com.king.ultraswiperefresh.rememberUltraSwipeRefreshState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * onItemClick defaults to a no-op, so callers may omit it.
 */
@Composable
fun HomeScreen(
    nav: NavController,
    enabled: Boolean,
    authVm: AuthViewModel,
    homeViewModel: ViewModelHome,
    onItemClick: (CargoItem) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val vm: HomeViewModel = viewModel()
    val ui = vm.ui.collectAsState()
    val listState = rememberLazyListState()
    val isLoading = homeViewModel.isLoading.collectAsState()
    val isRefreshing = homeViewModel.isRefreshing.collectAsState()
    val isLoadingMore = homeViewModel.isLoadingMore.collectAsState()
    val hasModeData = homeViewModel.hasModeData.collectAsState()
    val homeCargoList = homeViewModel.homeCargoList.collectAsState()
    val filterHomeAddress = homeViewModel.filterHomeAddress.collectAsState()
    val homeSortType = homeViewModel.homeSortType.collectAsState()
    val indicatorOffset = homeViewModel.indicatorOffset.collectAsState()
    // Built from the view model's refreshing, loading-more and indicator-offset values. The effect
    // below writes the offset back, so the offset is held in the view model rather than only in
    // this state object.
    val refreshState = rememberUltraSwipeRefreshState(isRefreshing.value, isLoadingMore.value, indicatorOffset.value)
    val filterState = rememberFilterState()
    val filterCriteria = AppContainer.filterCriteria.collectAsState()
    // Only the city label uses rememberSaveable and survives activity recreation; the other flags
    // below return to their defaults when that happens.
    val selectedCity = rememberSaveable { mutableStateOf("选择城市") }
    val showCitySheet = remember { mutableStateOf(false) }
    val showLocationGate = remember { mutableStateOf(false) }
    val needShowFloatBar = remember { mutableStateOf(false) }
    // "FROM" means the region picker edits the from side; any other value makes it edit the to
    // side.
    val currentSelectionType = remember { mutableStateOf("FROM") }
    val showRegionPicker = remember { mutableStateOf(false) }
    // Starts as null and is only passed on to HomeScreenContent in this composable.
    val job = remember { mutableStateOf<Job?>(null) }
    // H5 页面（如消息页）经 xk://web 打开，带上登录态
    val openH5 = { path: String -> NavScriptRouter.handleScript(nav, "xk://web?url=" + Uri.encode(path)); Unit }

    // Keyed on Unit, this runs once when the screen enters composition, not on every
    // recomposition. ViewModelHome.init is called before HomeViewModel.load.
    LaunchedEffect(Unit) {
        homeViewModel.init()
        vm.load()
    }
    // 保存的筛选条件变化时重新加载列表
    LaunchedEffect(filterCriteria.value) { homeViewModel.observeFilterChanges(filterCriteria.value) }
    // The effect restarts for each distinct offset from the swipe state and stores it in the view
    // model. That stored value is read back into rememberUltraSwipeRefreshState above.
    LaunchedEffect(refreshState.indicatorOffset) { homeViewModel.setIndicatorOffset(refreshState.indicatorOffset) }
    // 列表滚过筛选栏后显示悬浮筛选栏
    LaunchedEffect(listState) {
        // snapshotFlow emits only when firstVisibleItemIndex actually changes, so the collector
        // gets one value per item scrolled past rather than one per frame. The collector is given
        // needShowFloatBar.
        snapshotFlow { listState.firstVisibleItemIndex }.collect(HomeScreenFloatBarCollector(needShowFloatBar))
    }

    Box(Modifier.fillMaxSize()) {
        HomeGradientBackground()
        // HomeBottomBarContent returns a composable, which the trailing () invokes immediately.
        // The transparent container lets the gradient background show through.
        Scaffold(
            bottomBar = {
                HomeBottomBarContent(nav, enabled, authVm, isRefreshing, isLoadingMore, isLoading, homeCargoList, scope, listState)()
            },
            containerColor = Color.Transparent,
        ) { innerPadding ->
            HomeScreenContent(
                innerPadding, selectedCity, ui.value, showCitySheet, showLocationGate, refreshState, scope,
                homeViewModel, listState, isLoading.value, hasModeData.value, filterState, filterHomeAddress.value,
                homeSortType.value, scope, homeCargoList.value, isRefreshing.value, context, nav, openH5, onItemClick,
                needShowFloatBar, currentSelectionType, showRegionPicker, job,
            )
        }

        // from and a are read when the picker is composed, so the callbacks edit the side and the
        // address seen at that moment. copy leaves the opposite side's fields unchanged.
        if (showRegionPicker.value) {
            val from = currentSelectionType.value == "FROM"
            val a = filterHomeAddress.value
            // A null province, city or district in the picker result is stored as an empty string,
            // replacing whatever that side held before. onClear blanks all three fields of the
            // current side only.
            RegionPickerScreen(
                initialProvince = if (from) a.fromProvince else a.toProvince,
                initialCity = if (from) a.fromCity else a.toCity,
                initialDistrict = if (from) a.fromDistrict else a.toDistrict,
                selectionType = currentSelectionType.value,
                onSelect = { r ->
                    homeViewModel.saveFilterHomeAddress(
                        if (from) a.copy(fromProvince = r.province ?: "", fromCity = r.city ?: "", fromDistrict = r.district ?: "")
                        else a.copy(toProvince = r.province ?: "", toCity = r.city ?: "", toDistrict = r.district ?: "")
                    )
                    showRegionPicker.value = false
                },
                onClear = {
                    homeViewModel.saveFilterHomeAddress(
                        if (from) a.copy(fromProvince = "", fromCity = "", fromDistrict = "")
                        else a.copy(toProvince = "", toCity = "", toDistrict = "")
                    )
                    showRegionPicker.value = false
                },
                onDismiss = { showRegionPicker.value = false },
            )
        }

        // 无定位权限时先过权限引导，之后定位一次并打开选城面板
        if (showLocationGate.value) {
            // The lambda hides the gate first, then launches CityLocator in the composition scope.
            // That scope is cancelled if the screen leaves composition.
            LocationPermissionUtils.LocationPermissionGate {
                showLocationGate.value = false
                scope.launch { CityLocator(context, context, selectedCity, showCitySheet).run() }
            }
        }
        // The sheet is always composed, and showCitySheet controls whether it is visible. Picking
        // a city both stores the label and closes the sheet.
        CityPickerBottomSheet(
            visible = showCitySheet.value,
            currentCity = selectedCity.value,
            onCitySelected = {
                selectedCity.value = it
                showCitySheet.value = false
            },
            onDismiss = { showCitySheet.value = false },
        )
    }
}
