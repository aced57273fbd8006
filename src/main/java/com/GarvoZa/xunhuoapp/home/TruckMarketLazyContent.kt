/*
 * Lays out the truck market page as one lazy column: brand row, divider, a sticky filter header,
 * one row per car item, and a footer. Each instance is itself a @Composable () -> Unit, so it can
 * be passed directly as content. The list state, scope, nav and the two window-position float
 * states go to the header, which shares the activeFilter state with the filter helpers.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope

/** 标题 + 筛选吸顶 + 列表 + 页脚（原 `TruckMarketScreen` 内大块内容） */
internal class TruckMarketLazyContent(
    private val listState: LazyListState,
    private val uiState: State<CarPriceUIState>,
    private val vm: TruckMarketViewModel,
    private val brandText: String,
    private val scope: CoroutineScope,
    private val nav: NavController,
    private val sourceType: Int,
    private val filterBlockTopInWindow: MutableFloatState,
    private val filterBlockBottomInWindow: MutableFloatState,
    private val carTypeDefaultText: String,
    private val activeFilter: MutableState<FilterSheet?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(top = 8.dp, bottom = 12.dp),
        ) {
            // The brand row and divider take indices 0 and 1, so the sticky header sits at index
            // 2, the index openBrandPicker scrolls to.
            item { TruckMarketBrandRowItem(vm, uiState) }
            item { TruckMarketDivider() }
            stickyHeader {
                StickyHeaderContent(
                    filterBlockTopInWindow,
                    filterBlockBottomInWindow,
                    carTypeDefaultText,
                    brandText,
                    scope,
                    listState,
                    nav,
                    uiState,
                    activeFilter,
                )
            }
            // The item list is read once per composition, and every row gets that same list plus
            // its own index.
            val carItems = uiState.value.items
            itemsIndexed(carItems) { index, _ ->
                TruckMarketItem(carItems, nav, vm, sourceType, uiState, index)
            }
            // The footer counts as loading during both the first load and loading more.
            item { ResultListFooter(uiState.value.loading || uiState.value.loadingMore, uiState.value.items)(this) }
        }
    }
}
