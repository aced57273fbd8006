/*
 * Lays out the home screen as a top bar with city, search and message entries, then a
 * pull-to-refresh list, with a floating filter bar stacked over the list when enabled. The caller
 * owns the screen state and passes it in as MutableState flags and plain values. Most callbacks
 * here only flip those flags (city sheet, location gate, region picker) or call the view model and
 * NavController, leaving the reaction to whoever reads the state. Plain values reach the list
 * content wrapped in rememberUpdatedState, so that content reads the latest values after
 * recomposition. The tag-removal path shares the job holder with its caller, so only the newest
 * filter job is kept running.
 */
package com.GarvoZa.xunhuoapp.page.home

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.main.permissions.LocationPermissionUtils
import com.miteria.cargo.data.Address
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.filter.FilterState
import com.miteria.cargo.viewmodel.SortType
import com.miteria.cargo.viewmodel.ViewModelHome
import com.king.ultraswiperefresh.UltraSwipeRefresh
import com.king.ultraswiperefresh.UltraSwipeRefreshState
import com.king.ultraswiperefresh.indicator.classic.ClassicRefreshFooter
import com.king.ultraswiperefresh.indicator.classic.ClassicRefreshHeader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Two scopes arrive. coroutineScope launches the refresh task and the tag jobs, while scope is
 * only passed along to filterTagJob and the list content.
 */
@Composable
internal fun HomeScreenContent(
    innerPadding: PaddingValues,
    selectedCity: MutableState<String>,
    ui: HomeUiState,
    showCitySheet: MutableState<Boolean>,
    showLocationGate: MutableState<Boolean>,
    refreshState: UltraSwipeRefreshState,
    coroutineScope: CoroutineScope,
    homeViewModel: ViewModelHome,
    listState: LazyListState,
    isLoading: Boolean,
    hasModeData: Boolean,
    filterState: FilterState,
    filterHomeAddress: Address,
    homeSortType: SortType,
    scope: CoroutineScope,
    homeCargoList: List<CargoItem>,
    isRefreshing: Boolean,
    context: Context,
    controller: NavController,
    openH5: (String) -> Unit,
    onItemClick: (CargoItem) -> Unit,
    needShowFloatBar: MutableState<Boolean>,
    currentSelectionType: MutableState<String>,
    showRegionPicker: MutableState<Boolean>,
    job: MutableState<Job?>
) {
    // The bottom inset is reduced by 18.dp, so the content reaches 18dp into the bottom area. For
    // example, an 80dp inset leaves 62dp of padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = innerPadding.calculateBottomPadding()-18.dp)
            .statusBarsPadding()
            .padding(top = 12.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp),
        ) {
            // The unread count comes from ui, and selectedCity is read directly, so changing
            // either state recomposes the bar.
            HomeTopSearchBar(
                cityName = selectedCity.value,
                unreadMessageCount = ui.unreadNotifyCount,
                onClickLocation = {
                    if (LocationPermissionUtils.hasLocationPermission(context)) {
                        // The city sheet opens only once location permission is already granted.
                        showCitySheet.value = true
                    } else {
                        // Without permission, the gate is shown instead of the sheet, and the
                        // caller handles it.
                        showLocationGate.value = true
                    }
                },
                onClickSearch = { controller.navigate("home_search") { launchSingleTop = true } },
                onClickMessage = {
                    openH5("/pages/message/index")
                },
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Inside this Box, the float bar is drawn over the refresh container. Refresh is disabled
        // while isLoading is true, and load-more is allowed only while hasModeData is true. The
        // HomeScreenLazyColumnContent call returns a value that is invoked at once to emit the
        // list.
        Box {
            // 刷新的容器
            UltraSwipeRefresh(
                state = refreshState,
                onRefresh = { coroutineScope.launch { HomeRefreshTask(homeViewModel).run() } },
                onLoadMore = { homeViewModel.loadMoreHomeData() },
                modifier = Modifier.fillMaxSize(),
                refreshEnabled = !isLoading,
                loadMoreEnabled = hasModeData,
                alwaysScrollable = true,
                // 头部/底部收起时同步滚动列表
                onCollapseScroll = { if (it > 0) listState.scrollBy(it) },
                headerIndicator = { ClassicRefreshHeader(it) },
                footerIndicator = { ClassicRefreshFooter(it) },
                content = {
                    // 正常的列表
                    Box { HomeScreenLazyColumnContent(
                        listState,
                        rememberUpdatedState(ui),
                        controller,
                        filterState,
                        rememberUpdatedState(filterHomeAddress),
                        rememberUpdatedState(homeSortType),
                        homeViewModel,
                        coroutineScope,
                        scope,
                        rememberUpdatedState(isLoading),
                        rememberUpdatedState(homeCargoList), rememberUpdatedState(isRefreshing), onItemClick,
                        rememberUpdatedState(hasModeData),
                        needShowFloatBar,
                        currentSelectionType,
                        showRegionPicker,
                        job
                    )() }
                },

            )
            // The same needShowFloatBar state object is also handed to the list content, so either
            // side may toggle the bar.
            if (needShowFloatBar.value) {
                // The clickable has no indication and an empty handler, so taps on the bar area
                // are consumed instead of reaching the list beneath. zIndex(10f) keeps the bar
                // above its siblings.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { }
                        .zIndex(10f)
                ) {
                    // Tapping the from or to city first records "FROM" or "TO" in
                    // currentSelectionType and then opens the region picker, so the picker can
                    // tell which end to fill. A swap copies the address with province, city and
                    // district exchanged and saves it through the view model. For example, from
                    // A/B/C to X/Y/Z becomes from X/Y/Z to A/B/C. Removing a tag drops it from
                    // filterState, cancels whatever job the holder had, and stores a newly
                    // launched filterTagJob. After several quick removals, only the last launched
                    // job is left uncancelled.
                    HomeFloatBar(
                        selectedTags = filterState.selectedTags,
                        fromProvince = filterHomeAddress.fromProvince,
                        fromCityName = filterHomeAddress.fromCity,
                        toProvince = filterHomeAddress.toProvince,
                        toCityName = filterHomeAddress.toCity,
                        sortType = homeSortType,
                        onSortTypeChange = { s -> homeViewModel.setHomeSortType(s) },
                        onOpenFilter = { controller.navigate("goods_filter") },
                        onTapFromCity = {
                            currentSelectionType.value = "FROM"
                            showRegionPicker.value = true
                        },
                        onTapToCity = {
                            currentSelectionType.value = "TO"
                            showRegionPicker.value = true
                        },
                        onSwapCities = {homeViewModel.saveFilterHomeAddress(filterHomeAddress.copy(
                                fromProvince = filterHomeAddress.toProvince,
                                fromCity = filterHomeAddress.toCity,
                                fromDistrict = filterHomeAddress.toDistrict,
                                toProvince = filterHomeAddress.fromProvince,
                                toCity = filterHomeAddress.fromCity,
                                toDistrict = filterHomeAddress.fromDistrict
                            ))
                               },
                        onRemoveTag = { name ->
                            filterState.removeTag(name)
                            job.value?.cancel()
                            job.value =
                                coroutineScope.launch {filterTagJob(filterState,scope)}
                            // 立即刷新数据
                        }
                    )
                }
            }
        }
    }
}
