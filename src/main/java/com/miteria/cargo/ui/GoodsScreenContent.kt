/*
 * Lays out the goods screen: a header row with two tabs and, below it, either the cargo list or
 * the subscribed-routes screen, chosen by currentTab. Lists, loading flags, sort type and filter
 * address all arrive as parameters. User actions leave through ViewModelGoods calls, navController
 * routes, AppContainer tab changes, or writes to the two MutableState values the caller owns for
 * the region picker. Nothing here switches the tab locally, so a tab click only takes visible
 * effect once the caller passes the new currentTab back in.
 */
package com.miteria.cargo.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.miteria.cargo.core.AppContainer
import com.miteria.cargo.data.Address
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.data.SubscribedRoute
import com.miteria.cargo.viewmodel.CargoListTab
import com.miteria.cargo.viewmodel.SortType
import com.miteria.cargo.viewmodel.ViewModelGoods
import com.miteria.cargo.viewmodel.ViewModelSubscription
import com.king.ultraswiperefresh.UltraSwipeRefreshState

@Composable
internal fun GoodsScreenContent(
    innerPadding: PaddingValues,
    currentTab: CargoListTab,
    refreshState: UltraSwipeRefreshState,
    goodsCargoList: List<CargoItem>,
    goodsSortType: SortType,
    isLoading: Boolean,
    isRefreshing: Boolean,
    hasMoreData: Boolean,
    allCargoListState: LazyListState,
    goodsVm: ViewModelGoods,
    navController: NavHostController,
    onItemClick: (CargoItem) -> Unit,
    filterAddressState: State<Address>,
    subscriptionVm: ViewModelSubscription,
    subscribedRoutesListState: LazyListState,
    subscribedRoutes: List<SubscribedRoute>,
    currentSelectionTypeState: MutableState<String?>,
    showRegionPickerState: MutableState<Boolean>
) {
    Box(modifier = Modifier) {
        // Only the status-bar inset is applied at the top. The bottom padding is the enclosing
        // innerPadding's bottom value less 18 dp, so the content sits 18 dp lower than that
        // padding alone would place it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = 12.dp,
                    end = 12.dp,
                    top = 0.dp,
                    bottom = innerPadding.calculateBottomPadding() - 18.dp
                )
                .windowInsetsPadding(WindowInsets.statusBars),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp, horizontal = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Five quick taps (each within one second) on this tab open the "NavRoutes.S" screen.
                    var clickCount by remember { mutableStateOf(0) }
                    // These are remembered, so the count and the last tap time survive
                    // recompositions of this row.
                    var lastClickTime by remember { mutableStateOf(SystemClock.elapsedRealtime()) }
                    // Worked example: taps at 0, 400, 800, 1200 and 1600 ms each come within 1000
                    // ms of the previous tap, so the count reaches 5 and navigation fires. A 1500
                    // ms pause before the third tap resets the count, and that tap counts as 1.
                    // Every tap, including the one that navigates, also selects the ALL_CARGO tab.
                    AdaptiveTabItem(
                        text = "货源大厅",
                        selected = currentTab == CargoListTab.ALL_CARGO,
                        onClick = {
                            if (SystemClock.elapsedRealtime() - lastClickTime > 1000) {
                                // The gap is measured against the previous tap before
                                // lastClickTime is overwritten. Moving the update above this check
                                // would make the gap always near zero, so the count would never
                                // reset.
                                clickCount = 0
                            }
                            lastClickTime = SystemClock.elapsedRealtime()
                            clickCount++
                            if (clickCount >= 5) {
                                navController.navigate("NavRoutes.S")
                            }
                            AppContainer.setCurrentCargoListTab(CargoListTab.ALL_CARGO)
                        }
                    )
                    Spacer(modifier = Modifier.width(24.dp))
                    // The badge shows how many subscribed routes the caller passed, against a
                    // fixed 10. This only affects display; nothing in this function limits the
                    // list size.
                    AdaptiveTabItem(
                        text = "订阅路线",
                        selected = currentTab == CargoListTab.SUBSCRIBED_ROUTES,
                        onClick = {
                            AppContainer.setCurrentCargoListTab(CargoListTab.SUBSCRIBED_ROUTES)
                        },
                        showCount = true,
                        current = subscribedRoutes.size,
                        total = 10
                    )
                }
            }
            // Only the branch for the current tab is composed. The other screen leaves
            // composition, but its scroll position is kept because both LazyListState objects come
            // from the caller.
            when (currentTab) {
                CargoListTab.ALL_CARGO -> {
                    // The blank-to-placeholder substitution applies only to the labels passed to
                    // CargoListScreen. The filter state itself keeps the blank values, and the
                    // swap below reads the raw fields, so a placeholder is never saved as an
                    // address.
                    val fromProv = filterAddressState.value.fromProvince.ifBlank { "起始地" }
                    val fromCity = filterAddressState.value.fromCity.ifBlank { "起始地" }
                    val toProv = filterAddressState.value.toProvince.ifBlank { "目的地" }
                    val toCity = filterAddressState.value.toCity.ifBlank { "目的地" }

                    // Each callback forwards to one owner. Retry, refresh, load-more, sort and the
                    // end swap go to goodsVm. The filter button goes to the "goods_filter" route.
                    // onMapClick and onContactClick mark the picker as "FROM" or "TO" and ask the
                    // caller to show it. onDetailClick saves a copy of the filter address with its
                    // from and to province, city and district exchanged, so a filter from A to B
                    // becomes one from B to A, while any other Address fields are carried over by
                    // copy.
                    CargoListScreen(
                        state = refreshState,
                        fromProvince = fromProv,
                        fromCity = fromCity,
                        toProvince = toProv,
                        toCity = toCity,
                        cargoList = goodsCargoList,
                        currentSort = goodsSortType,
                        isLoading = isLoading,
                        isRefreshing = isRefreshing,
                        hasMore = hasMoreData,
                        noMoreData = !hasMoreData,
                        bottomTip = "更多货源正在来的路上~",
                        listState = allCargoListState,
                        onRetryInitialLoad = { goodsVm.init(true) },
                        onRefresh = { goodsVm.refreshData() },
                        onLoadMore = { goodsVm.loadMoreData() },
                        onSortChange = { type -> goodsVm.setGoodsSortType(type) },
                        onFilterClick = { navController.navigate("goods_filter") },
                        onItemClick = onItemClick,
                        onMapClick = {
                            currentSelectionTypeState.value = "FROM"
                            showRegionPickerState.value = true
                        },
                        onContactClick = {
                            currentSelectionTypeState.value = "TO"
                            showRegionPickerState.value = true
                        },
                        onDetailClick = {
                            goodsVm.saveFilterAddress(
                                filterAddressState.value.copy(
                                    fromProvince = filterAddressState.value.toProvince,
                                    fromCity = filterAddressState.value.toCity,
                                    fromDistrict = filterAddressState.value.toDistrict,
                                    toProvince = filterAddressState.value.fromProvince,
                                    toCity = filterAddressState.value.fromCity,
                                    toDistrict = filterAddressState.value.fromDistrict
                                )
                            )
                        }
                    )
                }
                // The subscribed tab gets only navigation, its view model and its list state. Its
                // data comes from subscriptionVm rather than from the subscribedRoutes list, which
                // here is used only for the tab badge count.
                CargoListTab.SUBSCRIBED_ROUTES -> {
                    SubscribedRoutesScreen(
                        navController = navController,
                        viewModel = subscriptionVm,
                        listState = subscribedRoutesListState
                    )
                }
            }
        }

    }
}
