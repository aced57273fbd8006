/*
 * Builds the home screen's scrolling list and its loading overlay. The list shows a banner, tool
 * entries and the float bar item, then either an empty view or the cargo rows, with a closing
 * footer. Every input arrives through the constructor as a State holder or callback, and the
 * `.value` reads happen inside `invoke`, so recomposition picks up new values. The mutable states
 * are not read here; they are only passed on to the float bar item.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.widget.CargoLoadingIndicator

import kotlinx.coroutines.Job

// 首页列表内容，加载中时在列表上方叠加加载指示器
internal class HomeScreenLazyColumnContent(
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val uiState: androidx.compose.runtime.State<HomeUiState>,
    private val nav: androidx.navigation.NavController,
    private val filterState: com.miteria.cargo.filter.FilterState,
    private val filterHomeAddressState: androidx.compose.runtime.State<com.miteria.cargo.data.Address>,
    private val homeSortTypeState: androidx.compose.runtime.State<com.miteria.cargo.viewmodel.SortType>,
    private val homeViewModel: com.miteria.cargo.viewmodel.ViewModelHome,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isLoadingState: androidx.compose.runtime.State<Boolean>,
    private val homeCargoListState: androidx.compose.runtime.State<List<com.miteria.cargo.data.CargoItem>>,
    private val isRefreshingState: androidx.compose.runtime.State<Boolean>,
    private val onItemClick: (com.miteria.cargo.data.CargoItem) -> Unit,
    private val hasModeDataState: androidx.compose.runtime.State<Boolean>,
    private val needShowFloatBarState: androidx.compose.runtime.MutableState<Boolean>,
    private val currentSelectionTypeState: androidx.compose.runtime.MutableState<String>,
    private val showRegionPickerState: androidx.compose.runtime.MutableState<Boolean>,
    private val jobState: androidx.compose.runtime.MutableState<Job?>,
) {
    /**
     * Emits two siblings in the caller's layout: the list first, then the loading box when loading
     * is true.
     */
    @Composable
    operator fun invoke() {
// The caller-owned `listState` keeps the scroll position, so it survives when this class is
// rebuilt.
LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    // 主页面第一部分
                    item {
                        HomeBanner(
                            uiState = uiState,
                            nav = nav
                        )
                    }
                    // 主页面第二部分
                    item {
                        HomeToolEntries(
                            nav = nav
                        )
                    }
                    // 主页面第三部分
                    item {
                        // A new float bar item is built on each composition and invoked at once.
                        // Passing the MutableState holders lets it write filter, selection, picker
                        // and job values that the caller also holds.
                        with(HomeScreenFloatBarItem(
                            filterState = filterState,
                            homeViewModel = homeViewModel,
                            nav = nav,
                            filterHomeAddress = filterHomeAddressState,
                            coroutineScope = coroutineScope,
                            scope = scope,
                            homeSortType = homeSortTypeState,
                            needShowFloatBar = needShowFloatBarState,
                            currentSelectionType = currentSelectionTypeState,
                            showRegionPicker = showRegionPickerState,
                            job = jobState
                        )) { invoke() }
                    }

                    // 无数据视图
                    if (!isLoadingState.value && homeCargoListState.value.isEmpty()) {
                        // Shown only when not loading and the list is empty. While the first load
                        // runs, the list has only the three header items and the overlay.
                        item {
                            HomeEmptyView(
                                viewModel = homeViewModel,
                                isRefreshingState = isRefreshingState,
                                isLoadingState = isLoadingState
                            )
                        }
                    }

                    // 货源列表项
                    items(homeCargoListState.value) { item ->
                        CargoItemContent(
                            item = item,
                            onItemClick = onItemClick
                        )
                    }

                    // 底部提示

                    if (!hasModeDataState.value && !homeCargoListState.value.isEmpty()) {
                        // Needs "no more data" together with a non-empty list, so it never appears
                        // with the empty view. Example: 5 rows and `hasModeDataState` false show
                        // the footer, while 0 rows show the empty view instead.
                        item {
                            Text(
                                text = "没有更多了...",
                                color = CargoColors.PRICE_COLOR,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // 加载指示器
                if (isLoadingState.value) {
                    // Fills the whole area and centres its content. It has no click handler, so
                    // touches still reach the list underneath.
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.Transparent),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The dot colour matches the footer text colour.
                            CargoLoadingIndicator(
                                dotColor = CargoColors.PRICE_COLOR
                            )
                            // Leaves a 16 dp gap between the dots and the loading label.
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = "加载中...",
                                style = MaterialTheme.typography.bodyMedium,
                                color = CargoColors.COLOR_FF323232
                            )
                        }
                    }
                }
    }
}
