/*
 * Builds the cargo list screen: a top bar with route, sort and filter-tag controls above a list
 * wrapped in a pull-to-refresh and load-more container, plus the sort bar, sort chip, filter
 * button and loading footer it can be assembled from. CargoListScreen keeps no list data of its
 * own. The caller passes in the items and loading flags and receives each user action through
 * callbacks. Refresh and load-more gestures become coroutines launched on the composition's scope.
 * Removing a filter tag changes the remembered filter state and restarts a single filter job, and
 * CargoListScreenContent draws the list body.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.filter.rememberFilterState
import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.viewmodel.SortType
import com.king.ultraswiperefresh.UltraSwipeRefresh
import com.king.ultraswiperefresh.UltraSwipeRefreshState
import com.king.ultraswiperefresh.indicator.classic.ClassicRefreshFooter
import com.king.ultraswiperefresh.indicator.classic.ClassicRefreshHeader
import com.king.ultraswiperefresh.rememberUltraSwipeRefreshState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val TAG = "CargoListScreen"
/**
 * The only state kept here is the remembered coroutine scope, filter tag state and pending filter
 * job. The refresh state and list scroll state default to fresh remembered instances, but a caller
 * can pass its own in to drive or observe them.
 */
@Composable
fun CargoListScreen(
    state: UltraSwipeRefreshState = rememberUltraSwipeRefreshState(),
    fromProvince: String,
    fromCity: String,
    toProvince: String,
    toCity: String,
    cargoList: List<CargoItem>,
    currentSort: SortType = SortType.LATEST,
    isLoading: Boolean = false,
    isRefreshing: Boolean = false,
    hasMore: Boolean = false,
    noMoreData: Boolean = false,
    emptyText:String = "暂无数据",
    bottomTip: String = "",
    listState: LazyListState = rememberLazyListState(),
    onAddClick: () -> Unit = {},
    onRetryInitialLoad: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onLoadMore: () -> Unit = {},
    onSortChange: (SortType) -> Unit = {},
    onFilterClick: () -> Unit = {},
    onItemClick: (CargoItem) -> Unit = {},
    onMapClick : () -> Unit = {},
    onContactClick : () -> Unit = {},
    onDetailClick : () -> Unit = {},
) {
    //协程信号域
    val coroutineScope = rememberCoroutineScope()
    //筛选标签选中状态
    val cargoListScreenViewModel = rememberFilterState()
    //筛选查询
    var filterSearchCoroutineJob: Job? by remember { mutableStateOf<Job?>(null) }

    // Stacks the top bar above the refreshable list. The Box below measures after the bar, so it
    // takes the remaining height. The top bar's from, to and swap actions are routed to
    // onMapClick, onContactClick and onDetailClick respectively, and its sort and filter actions
    // go straight to onSortChange and onFilterClick.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        //顶部栏
        GoodsTopBarScreen(
            fromProvince = fromProvince,
            fromCity = fromCity,
            toProvince = toProvince,
            toCity = toCity,
            type = currentSort,
            selectedTags = cargoListScreenViewModel.selectedTags,
            onTagRemoved = {tag ->
                cargoListScreenViewModel.removeTag(tag)
                // 取消上一次筛选查询，重新发起
                filterSearchCoroutineJob?.cancel()
                filterSearchCoroutineJob = coroutineScope.launch {
                    // The previous job is cancelled before a new one is launched, so at most one
                    // persistFilterCriteria call started by this handler is active. For example,
                    // removing two tags quickly cancels the first call if it is still running. The
                    // job lives in remembered state, so the reference survives recomposition.
                    persistFilterCriteria(cargoListScreenViewModel,coroutineScope)
                }
            },
            onSortTypeChanged = onSortChange,
            onFilterClick = onFilterClick,
            onFromClick = onMapClick,
            onToClick = onContactClick,
            onSwap = onDetailClick
        )

        // Each gesture lambda is remembered, keyed on the scope and the caller's callback.
        // UltraSwipeRefresh therefore receives the same function instance until onRefresh or
        // onLoadMore changes. Every gesture launches a new coroutine on the rememberCoroutineScope
        // scope, which is cancelled when the screen leaves composition. Load-more is switched off
        // whenever isLoading is true, and noMoreData is passed through for the footer.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent),
            contentAlignment = Alignment.TopStart
        ) {
            //下拉刷新和上拉加载逻辑
            UltraSwipeRefresh(
                state = state,
                onRefresh = remember(coroutineScope, onRefresh) {
                    { coroutineScope.launch {  refreshCargoList(onRefresh)  } }
                },
                onLoadMore = remember(coroutineScope, onLoadMore) {
                    { coroutineScope.launch {  loadMoreCargo(onLoadMore)  } }
                },
                modifier = Modifier.fillMaxSize(),
                loadMoreEnabled  = !isLoading,
                noMoreData = noMoreData,
                isLoadUp = true,
                onCollapseScroll = remember(listState) {
                    { scrollDistance: Float ->
                        // 仅在滚动距离为正时滚动列表
                        if (scrollDistance > 0) {
                            // animateScrollBy is a suspending animation on the shared listState. A
                            // distance of 120f scrolls the list content forward by 120 pixels,
                            // while -40f or 0f is ignored and leaves the list where it is.
                            listState.animateScrollBy(scrollDistance)
                        }
                    }
                },
                headerIndicator = { ClassicRefreshHeader(it) },
                footerIndicator = { ClassicRefreshFooter(it) }
            ){
                // Refreshing and loading are merged into one flag. With isLoading false and
                // isRefreshing true, the content still receives isLoading = true. The retry action
                // is wired to onRetryInitialLoad, not onRefresh.
                CargoListScreenContent(
                    isLoading = isLoading || isRefreshing,
                    cargoList = cargoList,
                    listState = listState,
                    onItemClick = onItemClick,
                    noMoreData = noMoreData,
                    emptyText = emptyText,
                    hasMore = hasMore,
                    onAddClick = onAddClick,
                    bottomTip = bottomTip,
                    onRetry = onRetryInitialLoad,
                )
            }
        }
    }
}




/**
 * 加载更多指示器
 */
@Composable
fun LoadMoreFooter(
    modifier: Modifier = Modifier
) {
    // Height is fixed at 60dp, and the width comes entirely from the caller's modifier. The
    // spinner and label are centred as one row on the surfaceVariant background.
    Box(
        modifier = modifier
            .height(60.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = CargoColors.PRICE_COLOR
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = "加载中...",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * 排序筛选栏
 */
@Composable
fun SortFilterBar(
    currentSort: SortType,
    onSortChange: (SortType) -> Unit,
    onFilterClick: () -> Unit
) {
    // SpaceBetween pins the three sort chips to the left edge and the filter button to the right.
    // Each chip's click lambda is remembered, keyed on onSortChange. The distance chip is built
    // with enabled = false, so the clickable never fires and SortType.DISTANCE is not sent from
    // here. Only the last chip omits its divider.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SortChip(
                text = "最新",
                selected = currentSort == SortType.LATEST,
                onClick = remember(onSortChange) {
                    { onSortChange(SortType.LATEST) }
                },
                showDivider = true
            )
            SortChip(
                text = "价格",
                selected = currentSort == SortType.PRICE,
                onClick = remember(onSortChange) {
                    { onSortChange(SortType.PRICE) }
                },
                showDivider = true
            )
            SortChip(
                text = "距离",
                selected = currentSort == SortType.DISTANCE,
                enabled = false,
                onClick = remember(onSortChange) {
                    { onSortChange(SortType.DISTANCE) }
                },
                showDivider = false
            )
        }

        FilterButton(onClick = onFilterClick)
    }
}

/**
 * Text colour is chosen in priority order: disabled first, then selected, then the default. With
 * enabled = false and selected = true, the colour is COLOR_FFB2B2B5, yet the text is still bold
 * because weight depends only on selected. The click area covers the text plus 8dp of horizontal
 * padding and shows no ripple, since indication is null. When showDivider is true, the "|" is
 * drawn outside that clickable Box, so tapping it does nothing.
 */
@Composable
fun SortChip(
    text: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
    showDivider: Boolean = true
) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = enabled,
                    onClick = onClick
                )
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            BasicText(
                text = text,
                style = TextStyle(
                    color = if (!enabled) CargoColors.COLOR_FFB2B2B5 else if (selected) CargoColors.COLOR_FF23B6B0 else CargoColors.COLOR_FF4B4A4E,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            )
        }
        if (showDivider){
            BasicText(
                text = "|",
                modifier = Modifier.padding(horizontal = 4.dp),
                style = TextStyle(
                    color = Color(0xFFCCCCCC),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal
                )
            )
        }
    }
}

/**
 * The whole row, icon, gap and label, plus 12dp of horizontal padding, is one clickable target
 * with no ripple. The icon is a mipmap resource drawn at 18dp with "筛选" as its content
 * description.
 */
@Composable
fun FilterButton(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Image(
            painter = painterResource(id = R.mipmap.ic_cargo_item_filter),
            contentDescription = "筛选",
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        BasicText(
            text = "筛选",
            style = TextStyle(
                color = CargoColors.COLOR_FF323232,
                fontSize = 14.sp
            )
        )
    }
}
