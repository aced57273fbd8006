/*
 * Supplies the pull-to-refresh header and footer texts for the subscription detail list, and the
 * list body itself. The two indicators map the refresh state to a tip string and pass it to
 * ClassicRefreshIndicatorWithLottie with the time tip hidden. The body shows a loader or empty
 * text when there are no items, else the cards keyed by cargo id with an end marker.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.king.ultraswiperefresh.UltraSwipeFooterState
import com.king.ultraswiperefresh.UltraSwipeHeaderState
import com.king.ultraswiperefresh.UltraSwipeRefreshState
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.refresh.ClassicRefreshIndicatorWithLottie
import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.viewmodel.ViewModelSubscriptionDetail
import com.miteria.cargo.widget.CargoLoadingIndicator

/** The pull-down header of the subscription detail list. */
@Composable
fun RefreshHeaderDefault(state: UltraSwipeRefreshState) = ClassicRefreshIndicatorWithLottie(
    state = state,
    isFooter = false,
    tipContent = when {
        // While not refreshing, the text follows the drag state: the release text in
        // ReleaseToRefresh, otherwise the pull text. During a refresh, isFinishing switches it to
        // the done message.
        state.headerState != UltraSwipeHeaderState.Refreshing -> if (state.headerState == UltraSwipeHeaderState.ReleaseToRefresh) "释放立即刷新" else "下拉可以刷新"
        state.isFinishing -> "刷新完成"
        else -> "正在刷新..."
    },
    tipTime = "",
    showTipTime = false
)

/** The pull-up footer of the subscription detail list. */
@Composable
fun LoadMoreDefault(state: UltraSwipeRefreshState) = ClassicRefreshIndicatorWithLottie(
    state = state,
    isFooter = true,
    tipContent = when {
        // Same scheme as the header, driven by footerState and Loading instead.
        state.footerState != UltraSwipeFooterState.Loading -> if (state.footerState == UltraSwipeFooterState.ReleaseToLoad) "释放立即加载" else "上拉加载更多"
        state.isFinishing -> "加载完成"
        else -> "正在加载..."
    },
    tipTime = "",
    showTipTime = false
)

/** The matched cargo of one subscription; a card opens its detail. */
@Composable
fun subscriptionContent(
    isLoading: Boolean,
    subscribedRoutes: List<CargoItem>,
    listState: LazyListState,
    navController: NavHostController,
    hasMoreData: Boolean,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    viewModel: ViewModelSubscriptionDetail
) {
    if (subscribedRoutes.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // With no items, a running load or refresh shows the dots; only a settled empty result
            // shows the empty text.
            if (isLoading || isRefreshing) CargoLoadingIndicator(CargoColors.PRICE_COLOR)
            else Text("暂无符合条件的货源", color = CargoColors.COLOR_FF4B4A4E, fontSize = 15.sp)
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Keys come from each cargo's id, which ties scroll position and item state to the cargo
        // when the list changes; ids must be unique within the list.
        items(
            subscribedRoutes.size,
            SubscriptionDetailKeyFunction({ (it as CargoItem).id }, subscribedRoutes),
            SubscriptionDetailContentTypeFunction(SubscriptionDetailNullKey, subscribedRoutes)
        ) { index ->
            SubscriptionDetailItemContent(subscribedRoutes, navController)(this, index)
        }
        // The end marker waits until any load-more has finished, so it never shows alongside the
        // footer's loading state.
        if (!hasMoreData && !isLoadingMore) {
            item {
                Text(
                    "没有更多了",
                    Modifier.fillMaxWidth(),
                    color = CargoColors.COLOR_FFB2B2B5,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
