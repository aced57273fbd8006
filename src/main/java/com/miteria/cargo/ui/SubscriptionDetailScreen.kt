/*
 * Shows the cargo list for subscribed routes, with pull-to-refresh, load-more, route address
 * selection, sort type and tag filters. State flows from the view model are collected into Compose
 * state and passed down to the header, the top bar and the list, while user actions go back as
 * view model calls such as setSortType, saveFilterSubscriptionAddress, refreshData and
 * loadMoreSubscriptionDetail. Filter criteria come from a flow on AppContainer, and every new
 * value is forwarded to the view model. Initial loading starts once through init, and a region
 * picker is overlaid on top of the column when it is opened.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.core.AppContainer
import com.miteria.cargo.filter.rememberFilterState
import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.viewmodel.ViewModelSubscriptionDetail
import com.king.ultraswiperefresh.UltraSwipeRefresh
import com.king.ultraswiperefresh.rememberUltraSwipeRefreshState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 订阅详情页面
 *
 * desc   : 展示订阅路线的货源列表，支持筛选与排序。
 */
@Composable
fun SubscriptionDetailScreen(
    navController: NavHostController,
    viewModel: ViewModelSubscriptionDetail
) {
    val subscribedRoutes = viewModel.subscribedList.collectAsState()
    val routeSortType = viewModel.subscribedRouteSortType.collectAsState()
    // These four flags are unwrapped to plain values here, so any change to one of them recomposes
    // the whole screen body.
    val isRefreshing = viewModel.isRefreshing.collectAsState().value
    val isLoadingMore = viewModel.isLoadingMore.collectAsState().value
    val hasMoreData = viewModel.hasMoreData.collectAsState().value
    val isLoading = viewModel.isLoading.collectAsState().value
    val offset = viewModel.indicatorOffset.collectAsState()

    val refreshState = rememberUltraSwipeRefreshState(
        isRefreshing,
        isLoadingMore,
        offset.value
    )
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Kept as State so the click and select callbacks read the address current at the moment they
    // run.
    val filterAddress = viewModel.filterAddress.collectAsState()
    // Holds the last launched tag-save job, so a quick second tag removal cancels the earlier job
    // before a new one is launched.
    val filterJob = remember { mutableStateOf<Job?>(null) }
    // "FROM" or "TO" marks which end of the route the picker edits; it is null until either end is
    // first tapped.
    val routeSelectionType = remember { mutableStateOf<String?>(null) }
    val showRegionPicker = remember { mutableStateOf(false) }
    val filterState = rememberFilterState()
    val state = AppContainer.filterCriteria.collectAsState()

    // 同步下拉指示器偏移量
    LaunchedEffect(refreshState.indicatorOffset) {
        viewModel.setIndicatorOffset(refreshState.indicatorOffset)
    }
    // 监听筛选条件变化
    LaunchedEffect(state.value) {
        // Keyed on the criteria value, so this reruns only when a value that is not equal arrives,
        // and the previous run is cancelled first.
        viewModel.observeFilterChanges(state.value)
    }
    // 加载时滚动到顶部
    LaunchedEffect(isLoading) {
        if (isLoading) {
            // Only the switch to loading moves the list back to its first item; when loading ends,
            // the scroll position is left as it is.
            listState.scrollToItem(0)
        }
    }
    // 首次加载
    LaunchedEffect(Unit) {
        // The Unit key runs init once each time this screen enters composition, not on
        // recompositions.
        viewModel.init()
    }

    Box {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(CargoColors.COLOR_FFF5F6FA)
                .windowInsetsPadding(WindowInsets.statusBars),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The count is the size of the collected list; a count of zero switches the header to
            // a plain title that cannot be tapped.
            SubscriptionDetailHeader(
                navController = navController,
                count = subscribedRoutes.value.size,
                onTitleClick = {
                    scope.launch { scrollToTop(listState) }
                })
            Box(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)) {
                // onSwap saves a copy with the from and to province, city and district exchanged,
                // so from A/B/C to D/E/F becomes from D/E/F to A/B/C, and the copy keeps every
                // other field.
                GoodsTopBarScreen(
                    fromProvince = filterAddress.value.fromProvince,
                    fromCity = filterAddress.value.fromCity,
                    toProvince = filterAddress.value.toProvince,
                    toCity = filterAddress.value.toCity,
                    type = routeSortType.value,
                    selectedTags = filterState.selectedTags,
                    onTagRemoved = { tag ->
                        filterState.removeTag(tag)
                        filterJob.value?.cancel()
                        filterJob.value = scope.launch {
                            // saveFilters receives the same scope, and its work runs inside the
                            // job stored above, so a later tag removal can cancel it.
                            saveFilters(filterState, scope)
                        }
                    },
                    onSortTypeChanged = { sortType -> viewModel.setSortType(sortType) },
                    onFilterClick = { navController.navigate("goods_filter") },
                    onFromClick = {
                        routeSelectionType.value = "FROM"
                        showRegionPicker.value = true
                    },
                    onToClick = {
                        routeSelectionType.value = "TO"
                        showRegionPicker.value = true
                    },
                    onSwap = {
                        viewModel.saveFilterSubscriptionAddress(
                            filterAddress.value.copy(
                                fromProvince = filterAddress.value.toProvince,
                                fromCity = filterAddress.value.toCity,
                                fromDistrict = filterAddress.value.toDistrict,
                                toProvince = filterAddress.value.fromProvince,
                                toCity = filterAddress.value.fromCity,
                                toDistrict = filterAddress.value.fromDistrict
                            )
                        )
                    }
                )
            }
            // weight(1f) gives the refresh area all the height left below the header and the top
            // bar.
            Box(modifier = Modifier.weight(1f)) {
                // Load-more is enabled only while hasMoreData is true, and alwaysScrollable lets
                // the list be pulled even when its content is shorter than the screen.
                UltraSwipeRefresh(
                    state = refreshState,
                    onRefresh = { viewModel.refreshData() },
                    onLoadMore = { viewModel.loadMoreSubscriptionDetail() },
                    modifier = Modifier.fillMaxSize(),
                    loadMoreEnabled = hasMoreData,
                    alwaysScrollable = true,
                    headerIndicator = { RefreshHeaderDefault(it) },
                    footerIndicator = { LoadMoreDefault(it) },
                    content = {
                        subscriptionContent(
                            isLoading = isLoading,
                            subscribedRoutes = subscribedRoutes.value,
                            listState = listState,
                            navController = navController,
                            hasMoreData = hasMoreData,
                            isRefreshing = isRefreshing,
                            isLoadingMore = isLoadingMore,
                            viewModel = viewModel
                        )
                    }
                )
            }
        }

        // Declared after the Column inside the same Box, so the picker draws on top of the list.
        if (showRegionPicker.value) {
            // Any selection type other than "FROM", including null, seeds the picker with the
            // destination fields. onSelect branches on the region's own selectionType, while
            // onClear branches on routeSelectionType. Null region parts are saved as empty
            // strings, and an unknown type saves the address unchanged. Both paths close the
            // picker, whereas onDismiss closes it without saving.
            RegionPickerScreen(
                initialProvince = if (routeSelectionType.value == "FROM") filterAddress.value.fromProvince else filterAddress.value.toProvince,
                initialCity = if (routeSelectionType.value == "FROM") filterAddress.value.fromCity else filterAddress.value.toCity,
                initialDistrict = if (routeSelectionType.value == "FROM") filterAddress.value.fromDistrict else filterAddress.value.toDistrict,
                selectionType = routeSelectionType.value,
                onSelect = { region ->
                    val cur = filterAddress.value
                    val new = when (region.selectionType) {
                        "FROM" -> cur.copy(
                            fromProvince = region.province ?: "",
                            fromCity = region.city ?: "",
                            fromDistrict = region.district ?: ""
                        )

                        "TO" -> cur.copy(
                            toProvince = region.province ?: "",
                            toCity = region.city ?: "",
                            toDistrict = region.district ?: ""
                        )

                        else -> cur
                    }
                    viewModel.saveFilterSubscriptionAddress(new)
                    showRegionPicker.value = false
                },
                onClear = {
                    val cur = filterAddress.value
                    val new = when (routeSelectionType.value) {
                        "FROM" -> cur.copy(fromProvince = "", fromCity = "", fromDistrict = "")
                        "TO" -> cur.copy(toProvince = "", toCity = "", toDistrict = "")
                        else -> cur
                    }
                    viewModel.saveFilterSubscriptionAddress(new)
                    showRegionPicker.value = false
                },
                onDismiss = { showRegionPicker.value = false }
            )
        }
    }
}

@Composable
fun SubscriptionDetailHeader(
    navController: NavHostController,
    count: Int,
    onTitleClick: () -> Unit = {}
) {
    // This 48dp bar puts the back image at the start and centers the title. Tapping the image pops
    // the back stack, with indication set to null so no ripple is drawn.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // 返回按钮（左侧）
        Image(
            painterResource(R.mipmap.ic_back),
            "返回",
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(16.dp)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = { navController.popBackStack() },
                ),
        )
        // 标题（居中）
        if (count > 0) {
            // With a count of 3 the title reads 订阅路线(3条) in medium weight, and tapping it calls
            // onTitleClick. On this screen that launches scrollToTop for the list.
            Box(
                contentAlignment = Alignment.Center
            ) {
                // Limited to one line with ellipsis, so a long count cannot wrap into the back
                // button's space.
                Text(
                    text = "订阅路线(${count}条)",
                    modifier = Modifier.clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() },
                        onClick = { onTitleClick() }
                    ),
                    color = CargoColors.COLOR_FF323232,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        } else {
            // Used for a count of zero or less; this title is bold and has no click handler.
            Text(
                text = "订阅路线",
                color = CargoColors.COLOR_FF323232,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
