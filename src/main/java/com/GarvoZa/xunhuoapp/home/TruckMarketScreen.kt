/*
 * Draws the truck market list, with a hot-brand row, a sticky filter bar and drop-down filter
 * panels, all fed by TruckMarketViewModel's ui state. The screen records the window y of its root
 * and of the filter bar inside the list (filterTop and filterBottom, handed to the list content).
 * Once both are known, it paints a white rounded sheet from that offset. While a panel is open or
 * animating, it also floats a copy of the filter bar at the same offset, with the panel sliding
 * down beneath it. activeFilter is the single switch for the panels: openFilter sets it and it
 * drives panelState, while lastFilter keeps the panel's content during the close animation. Brand
 * picks come back through savedStateHandle, and a non-null carPrice opens the ask-price dialog.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.home.CarPriceVO
import com.GarvoZa.xunhuoapp.api.home.CategoryVO
import com.king.ultraswiperefresh.UltraSwipeRefresh
import com.king.ultraswiperefresh.indicator.classic.ClassicRefreshFooter
import com.king.ultraswiperefresh.indicator.classic.ClassicRefreshHeader
import com.king.ultraswiperefresh.rememberUltraSwipeRefreshState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import unnamed.TruckAskPriceDialog

/**
 * 货车市场：sourceTag 为 -1 时是普通入口（带搜索栏，点车进详情）；否则是计算器的换车入口，点车回计算器。
 * 热门品牌、吸顶筛选栏（品牌 / 在售状态 / 车型）、下拉刷新、每页 10 条。
 */
@Composable
fun TruckMarketScreen(navController: NavController, sourceTag: Int) {
    val vm: TruckMarketViewModel = viewModel()
    val uiState = vm.ui.collectAsState()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    val refreshState = rememberUltraSwipeRefreshState(uiState.value.refreshing, false, 0f)
    // Window y positions in px, where 0f means not measured yet. This is why hasPosition requires
    // both to be above 0.
    val rootTop = remember { mutableFloatStateOf(0f) }
    val filterTop = remember { mutableFloatStateOf(0f) }
    val filterBottom = remember { mutableFloatStateOf(0f) }
    val activeFilter = remember { mutableStateOf<FilterSheet?>(null) }
    // Remembers the last panel opened, starting with SALE_STATUS, so the closing panel still has
    // content once activeFilter is null.
    val lastFilter = remember { mutableStateOf(FilterSheet.SALE_STATUS) }
    // Drives both the scrim and the panel animations. Its target follows activeFilter, while
    // currentState lags until the animation ends.
    val panelState = remember { MutableTransitionState(false) }
    val brandText = uiState.value.selectedBrandName ?: "品牌"
    val carTypeDefaultText = "车型"

    // Keyed on Unit, so it runs only on the first composition.
    LaunchedEffect(Unit) { vm.loadCategoriesOnce() }
    LaunchedEffect(activeFilter.value) {
        activeFilter.value?.let { lastFilter.value = it }
        panelState.targetState = activeFilter.value != null
    }
    // 品牌选择页经 savedStateHandle["pickedBrandId"] 带回的品牌
    val handle = navController.currentBackStackEntry?.savedStateHandle
    val picked = handle?.getStateFlow<Long?>("pickedBrandId", null)?.collectAsState()
    LaunchedEffect(picked?.value) {
        // The key is removed after use so that a later recomposition or return does not select the
        // same brand again.
        picked?.value?.let { vm.selectBrand(it); handle?.remove<Long>("pickedBrandId") }
    }
    // 表头 3 项（热门品牌、分隔、吸顶筛选）之后是车辆行
    LaunchedEffect(listState) {
        val loadMore = LoadMoreOnScroll(3, vm, uiState)
        // snapshotFlow emits each time the last visible index changes (-1 for an empty layout),
        // and every such index goes to loadMore.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }.collect { loadMore(it) }
    }

    Scaffold(
        topBar = {
            Column {
                TruckMarketTopBar { navController.popBackStack() }
                // Only the plain entry (sourceTag -1) gets the search bar; the calculator's swap
                // entry has none.
                if (sourceTag == -1) TruckMarketSearchBar { navController.navigate("truck_search") }
            }
        },
        containerColor = Color(0xFFF3F5F7),
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner).onGloballyPositioned { rootTop.floatValue = it.positionInWindow().y }) {
            // Example: a root at y = 300 px and a filter bar at y = 520 px give filterOffset 220
            // px. Once the bar scrolls above the root's top, coerceAtLeast keeps the offset at 0.
            val hasPosition = rootTop.floatValue > 0f && filterTop.floatValue > 0f
            val filterOffset = (filterTop.floatValue - rootTop.floatValue).coerceAtLeast(0f)
            if (hasPosition) {
                // Drawn before the list, this white sheet starts at the filter bar's offset and
                // follows it as the list scrolls. The area above it keeps the grey container
                // colour.
                Box(
                    Modifier.fillMaxSize().padding(top = with(density) { filterOffset.toDp() })
                        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(Color.White)
                )
            }
            // Only pull-to-refresh is enabled: loadMoreEnabled is false and onLoadMore is empty,
            // so more rows come from the scroll watcher above, not from the footer.
            UltraSwipeRefresh(
                state = refreshState,
                onRefresh = { vm.refreshList() },
                onLoadMore = {},
                modifier = Modifier.fillMaxSize(),
                refreshEnabled = true,
                loadMoreEnabled = false,
                onCollapseScroll = { scope.settleDragScroll(listState, it) },
                headerIndicator = { ClassicRefreshHeader(it) },
                footerIndicator = { ClassicRefreshFooter(it) },
            ) {
                TruckMarketLazyContent(
                    listState, uiState, vm, brandText, scope, navController, sourceTag,
                    filterTop, filterBottom, carTypeDefaultText, activeFilter,
                )()
            }
            // The scrim starts at the filter bar's bottom edge relative to the root, so the bar
            // itself is left uncovered.
            val topDp = with(density) { (filterBottom.floatValue - rootTop.floatValue).coerceAtLeast(0f).toDp() }
            AnimatedVisibility(panelState, enter = fadeIn(tween(260, easing = LinearEasing)), exit = fadeOut(tween(260, easing = LinearEasing))) {
                with(TruckMarketFilterScrim(topDp, activeFilter)) { invoke() }
            }
            // currentState || targetState keeps the floating bar and panel composed through the
            // exit animation. zIndex 10 lifts them over the list at the same offset as the list's
            // own bar.
            if ((panelState.currentState || panelState.targetState) && hasPosition) {
                val ui = uiState.value
                Column(Modifier.fillMaxWidth().offset { IntOffset(0, filterOffset.roundToInt()) }.zIndex(10f)) {
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(Color.White)
                    ) {
                        Spacer(Modifier.height(12.dp))
                        // A selected id that is missing from carTypes yields null, so the chip
                        // shows the default 车型 label.
                        val carTypeName = ui.carTypes.firstOrNull { it.id == ui.selectedCarTypeId }?.catalogName
                        FilterBarRow(
                            brandText = brandText,
                            saleStatusText = saleStatusText(ui.selectedSaleStatus) ?: "在售状态",
                            carTypeText = carTypeName ?: carTypeDefaultText,
                            activeFilter = activeFilter.value,
                            hasBrand = ui.selectedBrandId != null,
                            hasSaleStatus = saleStatusText(ui.selectedSaleStatus) != null,
                            hasCarType = (carTypeName ?: carTypeDefaultText) != carTypeDefaultText,
                            onIcebergClick = { scope.launch { scrollToBrandPicker(listState, navController) } },
                            onSaleStatusClick = { openFilter(scope, listState, activeFilter, FilterSheet.SALE_STATUS) },
                            onCarTypeClick = { openFilter(scope, listState, activeFilter, FilterSheet.CAR_TYPE) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    AnimatedVisibility(
                        panelState,
                        Modifier.fillMaxWidth().clipToBounds(),
                        enter = slideInVertically(tween(260, easing = LinearEasing)) { -it } + fadeIn(tween(260, easing = LinearEasing)),
                        exit = slideOutVertically(tween(260, easing = LinearEasing)) { -it } + fadeOut(tween(260, easing = LinearEasing)),
                    ) {
                        // activeFilter falls back to lastFilter, so while closing (activeFilter
                        // null) the panel keeps drawing the same options as it slides out.
                        TruckMarketPanelContent(activeFilter.value ?: lastFilter.value, scope, panelState, vm, uiState, activeFilter)(this)
                    }
                }
            }
        }
    }

    // Shown outside the Scaffold so it covers the whole screen; onDismiss hands the close to
    // vm.closeAskPrice.
    uiState.value.carPrice?.let { d ->
        TruckAskPriceDialog(detail = d, nav = navController, onDismiss = { vm.closeAskPrice() })
    }
}

/**
 * Title bar whose back icon calls onBack; the caller pops the back stack.
 */
@Composable
private fun TruckMarketTopBar(onBack: () -> Unit) {
    Box(Modifier.fillMaxWidth().statusBarsPadding().height(44.dp)) {
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
            Icon(painter = painterResource(R.drawable.ic_back), contentDescription = "返回")
        }
        Text("货车市场", Modifier.align(Alignment.Center), color = Color(0xFF020202), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Not a real input: the whole pill is one click target that opens truck_search, and nothing is
 * typed here.
 */
@Composable
private fun TruckMarketSearchBar(onClick: () -> Unit) {
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 8.dp).fillMaxWidth().height(38.dp)
            .clip(RoundedCornerShape(88.dp)).background(Color.White).clickable(onClick = onClick).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(R.drawable.ic_history_search), contentDescription = "search", modifier = Modifier.size(20.dp), tint = Color.Black)
        Text("请输入想搜的车型", Modifier.padding(start = 8.dp), color = Color(0xFFB0B7C3), fontSize = 14.sp)
    }
}

/** 一行车辆：普通入口进详情，换车入口回计算器；询底价打开询价弹窗。 */
@Composable
internal fun LazyItemScope.TruckMarketItem(
    items: List<CarPriceVO>,
    nav: NavController,
    vm: TruckMarketViewModel,
    sourceType: Int,
    uiState: State<CarPriceUIState>,
    index: Int,
) {
    // open chooses its action from sourceType: -1 opens the detail page, and any other value sends
    // the car back to the calculator.
    val open = { car: CarPriceVO -> (if (sourceType == -1) OpenDetailAction(car, nav) else OpenCalculatorAction(car, nav))() }
    ResultListItemContent(items, open, { car -> AskPriceAction(car, vm)() }, uiState.value.items)(this, index)
}

/** 吸顶筛选栏：品牌（进品牌页）、在售状态、车型（展开下拉面板）。 */
@Composable
internal fun FilterBarRow(
    brandText: String,
    saleStatusText: String,
    carTypeText: String,
    activeFilter: FilterSheet?,
    hasBrand: Boolean,
    hasSaleStatus: Boolean,
    hasCarType: Boolean,
    onIcebergClick: () -> Unit,
    onSaleStatusClick: () -> Unit,
    onCarTypeClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The brand chip's open flag is always false because it opens the brand picker, not a
        // panel. The other two chips show ▲ while their panel is open.
        FilterChip(brandText, hasBrand, false, onIcebergClick, Modifier.weight(1f))
        FilterChip(saleStatusText, hasSaleStatus, activeFilter == FilterSheet.SALE_STATUS, onSaleStatusClick, Modifier.weight(1f))
        FilterChip(carTypeText, hasCarType, activeFilter == FilterSheet.CAR_TYPE, onCarTypeClick, Modifier.weight(1f))
    }
}

@Composable
private fun FilterChip(text: String, selected: Boolean, open: Boolean, onClick: () -> Unit, modifier: Modifier) {
    // A chip is tinted when it holds a value or its panel is open. Example: no sale status chosen
    // but its panel open still shows teal.
    Box(
        modifier.height(32.dp).clip(RoundedCornerShape(6.dp))
            .background(if (selected || open) Color(0xFFEBFEFD) else Color(0xFFF5F6FA)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text + if (open) " ▲" else " ▼", color = if (selected || open) Color(0xFF23B6B0) else Color(0xFF141E33), fontSize = 13.sp, maxLines = 1)
    }
}

/** 热门品牌与吸顶筛选栏之间的间隔。 */
@Composable
internal fun TruckMarketDivider() {
    Spacer(Modifier.height(12.dp))
}

/** 再点已展开的筛选项收起；否则先把吸顶栏滚到顶，再展开目标面板。 */
internal fun openFilter(scope: CoroutineScope, listState: LazyListState, activeFilter: MutableState<FilterSheet?>, target: FilterSheet) {
    // Tapping the chip of the open panel closes it at once, without scrolling.
    if (activeFilter.value == target) {
        activeFilter.value = null
        return
    }
    // activeFilter is set only after ScrollToTopEffect(listState).run() returns, so the panel
    // opens at the bar's final position.
    scope.launch {
        ScrollToTopEffect(listState).run()
        activeFilter.value = target
    }
}

/** 面板关闭动画结束（空闲且不可见）后返回。 */
internal suspend fun MutableTransitionState<Boolean>.awaitPanelClosed() {
    // Suspends until the transition is idle with currentState false, meaning the exit animation
    // has finished. It returns at once if the panel is already closed.
    snapshotFlow { isIdle && !currentState }.filter { it }.first()
}

@Composable
internal fun SaleStatusDropdown(selectedStatus: Int?, onStatusChange: (Int?) -> Unit) {
    // null means 全部, no filter. The codes 2, 1 and 0 label 在售, 未售 and 停售.
    DropdownOptions(listOf(null to "全部", 2 to "在售", 1 to "未售", 0 to "停售"), selectedStatus, onStatusChange)
}

@Composable
internal fun CarTypeDropdown(carTypes: List<CategoryVO>, selectedCarTypeId: Long?, onCarTypeChange: (Long?) -> Unit) {
    // 全部 (null) comes first, then each car type by id. A null catalogName shows as an empty label.
    DropdownOptions(listOf<Pair<Long?, String>>(null to "全部") + carTypes.map { it.id to it.catalogName.orEmpty() }, selectedCarTypeId, onCarTypeChange)
}

@Composable
private fun <T> DropdownOptions(options: List<Pair<T?, String>>, selected: T?, onPick: (T?) -> Unit) {
    // The row whose value equals selected is tinted, so a null selection highlights 全部.
    options.forEach { (value, label) ->
        Text(
            label,
            Modifier.fillMaxWidth().clickable { onPick(value) }.padding(horizontal = 16.dp, vertical = 10.dp),
            color = if (value == selected) Color(0xFF23B6B0) else Color(0xFF141E33),
            fontSize = 14.sp,
        )
    }
}

/** 品牌快选横排（热门品牌）。 */
@Composable
internal fun BrandQuickRow(brands: List<CategoryVO>, selectedId: Long?, onSelect: (CategoryVO) -> Unit, modifier: Modifier = Modifier) {
    // Items are keyed by brand id, with the index as the key for brands whose id is null.
    LazyRow(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(brands.size, key = BrandQuickRowKey({ i, b -> b.id ?: i }, brands), contentType = BrandQuickRowContentType(brands)) { i ->
            BrandQuickRowItem(brands, selectedId, onSelect)(this, i)
        }
    }
}
