/*
 * Gathers list, sort, paging, loading and filter state from the goods view model and app-wide
 * container flows, then hands it to a bottom-bar content object and a body composable inside a
 * Scaffold. The swipe-refresh indicator offset goes both ways: the stored value seeds the refresh
 * state, and every change is written back to the view model. A region picker overlays the screen
 * while showRegionPicker is true, and pickerType decides whether the origin or the destination
 * half of the filter address is read and replaced. AdaptiveTabItem draws a tab label with an
 * optional current/total count and a gradient underline sized to the measured text.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.miteria.cargo.core.AppContainer
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.viewmodel.CargoListTab
import com.miteria.cargo.viewmodel.ViewModelGoods
import com.miteria.cargo.viewmodel.ViewModelSubscription
import com.king.ultraswiperefresh.rememberUltraSwipeRefreshState

/**
 * The two list states default to remembered instances, so a caller that passes its own keeps
 * scroll position across re-entry into this screen; allCargoListState is the one scrolled here and
 * shared with the bottom bar.
 */
@Composable
fun GoodsScreen(
    navController: NavHostController,
    showTopBar: Boolean,
    authVm: AuthViewModel,
    goodsVm: ViewModelGoods,
    subscriptionVm: ViewModelSubscription,
    onItemClick: (CargoItem) -> Unit = {},
    listState: LazyListState = rememberLazyListState(),
    allCargoListState: LazyListState = rememberLazyListState()
) {

    val scope = rememberCoroutineScope()
    // The selected tab comes from AppContainer, not from goodsVm, so any other screen writing that
    // flow also switches this one.
    val tab = AppContainer.cargoListTab.collectAsState().value
    val cargoList = goodsVm.goodsCargoList.collectAsState().value
    val subscribedRoutes = subscriptionVm.subscribedRoutes.collectAsState().value
    val sortType = goodsVm.goodsSortType.collectAsState().value
    val isLoading = goodsVm.isLoading.collectAsState().value
    val isRefreshing = goodsVm.isRefreshing.collectAsState().value
    val isLoadingMore = goodsVm.isLoadingMore.collectAsState().value
    val hasMoreData = goodsVm.hasMoreData.collectAsState().value
    // Kept as State rather than its value so the picker callbacks below read the address current
    // at click time, not the one captured at composition.
    val filterAddress = goodsVm.filterAddress.collectAsState()

    val goodsIndicatorOffset = goodsVm.indicatorOffset.collectAsState()
    // Holds "FROM", "TO" or null; any value other than those two falls into the else branches
    // below, which save the address unchanged.
    val pickerType = remember { mutableStateOf<String?>(null) }
    val showRegionPicker = remember { mutableStateOf(false) }

    // Passing the stored offset back in lets the indicator resume where it was instead of starting
    // from zero when the screen is composed again.
    val swipeRefreshState = rememberUltraSwipeRefreshState(isRefreshing, isLoadingMore, goodsIndicatorOffset.value)
    val swipeOffset = swipeRefreshState.indicatorOffset


    // Keyed on the offset, so each change restarts the effect and copies the current offset into
    // the view model.
    LaunchedEffect(swipeOffset) {
        goodsVm.setIndicatorOffset(swipeRefreshState.indicatorOffset)
    }

    // A Unit key runs init once each time this screen enters composition; leaving and returning
    // runs it again.
    LaunchedEffect(Unit) {
        goodsVm.init()
    }
    // A saved filter reloads the list, as SubscriptionDetailScreen does for its own.
    val filterCriteria = AppContainer.filterCriteria.collectAsState()
    // Keyed on the criteria value, so only a new unequal value starts a reload; re-emitting an
    // equal value does nothing.
    LaunchedEffect(filterCriteria.value) {
        goodsVm.observeFilterChanges(filterCriteria.value)
    }

    // 监听loading状态，滚动到顶部
    LaunchedEffect(isLoading) {

        // Only the all-cargo list jumps to the top, and only when loading turns on; because tab is
        // not a key, switching tabs mid-load does not rerun this check.
        if (isLoading && tab == CargoListTab.ALL_CARGO) {
            allCargoListState.scrollToItem(0)
        }
    }

    // The Box lets the region picker be drawn over the whole Scaffold, bottom bar included.
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {

        // A transparent container color lets whatever is behind this screen show through the
        // Scaffold.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                GoodsBottomNavContent(
                    navController,
                    showTopBar,
                    authVm,
                    tab,
                    isRefreshing,
                    isLoadingMore,
                    isLoading,
                    cargoList,
                    scope,
                    allCargoListState
                ).Content()
            },
            containerColor = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onBackground,
        ) { paddingValues ->

            GoodsScreenContent(
                paddingValues,
                tab,
                swipeRefreshState,
                cargoList,
                sortType,
                isLoading,
                isRefreshing,
                hasMoreData,
                allCargoListState,
                goodsVm,
                navController,
                onItemClick,
                filterAddress,
                subscriptionVm,
                listState,
                subscribedRoutes,
                pickerType,
                showRegionPicker
            )
        }

        // 区域选择器弹窗
        if (showRegionPicker.value) {
            // Anything not "FROM" reads the destination fields; with pickerType "TO", or null, the
            // picker opens on toProvince, toCity and toDistrict.
            val currentProvince = if (pickerType.value == "FROM") filterAddress.value.fromProvince else filterAddress.value.toProvince
            val currentCity = if (pickerType.value == "FROM") filterAddress.value.fromCity else filterAddress.value.toCity
            val currentDistrict = if (pickerType.value == "FROM") filterAddress.value.fromDistrict else filterAddress.value.toDistrict

            RegionPickerScreen(
                initialProvince = currentProvince,
                initialCity = currentCity,
                initialDistrict = currentDistrict,
                selectionType = pickerType.value,
                onSelect = { region ->
                    // 保存区域选择结果所在 ViewModel
                    when (region.selectionType) {
                        "FROM" -> {
                            // Null parts of the picked region are stored as empty strings; picking
                            // only a province gives fromCity "" and fromDistrict "".
                            val newFromAddress = filterAddress.value.copy(
                                fromProvince = region.province ?: "",
                                fromCity = region.city ?: "",
                                fromDistrict = region.district ?: ""
                            )
                            goodsVm.saveFilterAddress(newFromAddress)
                        }
                        "TO" -> {
                            val newToAddress = filterAddress.value.copy(
                                toProvince = region.province ?: "",
                                toCity = region.city ?: "",
                                toDistrict = region.district ?: ""
                            )
                            goodsVm.saveFilterAddress(newToAddress)
                        }
                        else -> goodsVm.saveFilterAddress(filterAddress.value)
                    }

                    showRegionPicker.value = false
                },
                onClear = {

                    // 保存区域选择结果所在 ViewModel
                    when (pickerType.value) {
                        "FROM" -> {
                            // Clearing has no region object, so it branches on pickerType itself
                            // and blanks all three parts of the chosen half while keeping the
                            // other half.
                            val newFromAddress = filterAddress.value.copy(
                                fromProvince = "",
                                fromCity = "",
                                fromDistrict = ""
                            )
                            goodsVm.saveFilterAddress(newFromAddress)
                        }
                        "TO" -> {
                            val newToAddress = filterAddress.value.copy(
                                toProvince = "",
                                toCity = "",
                                toDistrict = ""
                            )
                            goodsVm.saveFilterAddress(newToAddress)
                        }
                        else -> goodsVm.saveFilterAddress(filterAddress.value)
                    }

                    showRegionPicker.value = false
                },
                onDismiss = { showRegionPicker.value = false }
            )
        }
    }
}

/**
 * Clicks use no indication, so tapping shows no ripple; the selected state alone changes weight,
 * size, color and underline.
 */
@Composable
fun AdaptiveTabItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    showCount: Boolean = false,
    current: Int = 0,
    total: Int = 10
) {
    // Measured width in pixels; it starts at 0, so a newly selected tab's underline has zero width
    // until the text has been laid out once.
    val textWidth = remember { mutableStateOf(0) }
    val density = LocalDensity.current

    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        ),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {

            val fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            // Selection enlarges the text from 16 to 22 sp, so the measured width, and with it the
            // underline, changes when selection changes.
            val fontSize = if (selected) 22.sp else 16.sp
            val textColor = if (selected) CargoColors.COLOR_FF141E33 else CargoColors.COLOR_FF4B4A4E

            Text(
                text = text,
                modifier = Modifier.onGloballyPositioned {
                    // Runs after each layout, so the stored width follows font size and text
                    // changes.
                    textWidth.value = it.size.width
                },
                color = textColor,
                fontSize = fontSize,
                fontWeight = fontWeight
            )

            if (showCount) {
                val color = if (selected) CargoColors.COLOR_FF4B4A4E else CargoColors.COLOR_FF959595
                Spacer(Modifier.width(4.dp))
                Text(
                    buildAnnotatedString {
                        withStyle(style = SpanStyle(color = color)) {
                            // With current 3 and total 10 this shows "3/10", the "3" in the
                            // selection-dependent color and "/10" always in the gray one.
                            append("$current")
                        }
                        withStyle(style = SpanStyle(color = CargoColors.COLOR_FF959595)) {
                            append("/$total")
                        }
                    },
                    fontSize = 16.sp
                )
            }
        }

        Spacer(Modifier.height(4.dp))

        if (selected) {
            // Converts the pixel width to dp for the modifier; for example 132 px at density 2.75
            // becomes 48 dp.
            val width = with(density) { textWidth.value.toDp() }
            Box(
                modifier = Modifier
                    .width(width)
                    .height(5.dp)
                    .background(
                        brush = Brush.horizontalGradient(listOf(CargoColors.COLOR_FF23B6B0, Color.Transparent))
                    )
            )
        } else {
            // Same 5 dp as the underline, so selected and unselected tabs keep equal height and
            // labels in a row stay aligned.
            Spacer(Modifier.height(5.dp))
        }
    }
}
