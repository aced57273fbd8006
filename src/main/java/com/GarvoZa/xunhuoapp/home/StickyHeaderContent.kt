/*
 * Draws the sticky filter bar and reports where it sits in the window. A full-width Box paints a
 * backdrop. Inside it, a white Column with rounded top corners holds the filter row between two
 * 12dp spacers. Each time the column is laid out, it writes its window top and bottom into the two
 * float states. Labels and highlight flags come from uiState and activeFilter. The brand click
 * launches a scroll to the brand picker, and the other clicks pass a FilterSheet to openFilter,
 * all on the given scope.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 吸顶筛选栏：浅灰底上的白色顶部圆角块。
 *
 * 该块在窗口中的上、下边界会写回 [filterBlockTopInWindow] / [filterBlockBottomInWindow]。
 */
@Composable
internal fun LazyItemScope.StickyHeaderContent(
    filterBlockTopInWindow: MutableFloatState,
    filterBlockBottomInWindow: MutableFloatState,
    carTypeDefaultText: String,
    brandText: String,
    scope: CoroutineScope,
    listState: LazyListState,
    nav: NavController,
    uiState: State<CarPriceUIState>,
    activeFilter: MutableState<FilterSheet?>,
) {
    // The outer Box fills the corners that the inner column clips away with its own color, so the
    // rounded edges show against it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(4293981688L)),
        contentAlignment = Alignment.TopStart
    ) {
        // The bounds are measured on the Column, so they include both spacers; for example, a
        // positionInWindow y of 200 and a height of 96 give a top of 200 and a bottom of 296.
        Column(modifier = Modifier
            .fillMaxWidth()
            .clip(
                RoundedCornerShape(
                    topStart = 16.dp,
                    topEnd = 16.dp
                )
            )
            .background(color = Color.White)
            .onGloballyPositioned(
                onGloballyPositioned = { coords ->
                    val pos: Offset = coords.positionInWindow()
                    val top: Float = pos.y
                    val bottom: Float = pos.y + coords.size.height
                    filterBlockTopInWindow.floatValue = top
                    filterBlockBottomInWindow.floatValue = bottom
                }
            ),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top) {
            Spacer(modifier = Modifier.height(12.dp))

            // If saleStatusText gives nothing for the selection, the label falls back to a fixed
            // placeholder, and hasSaleStatus below is false.
            val statusText: String =
                saleStatusText(uiState.value.selectedSaleStatus) ?: "在售状态"
            // Shows the catalog name of the car type whose id equals the selected id, or a fixed
            // placeholder if no type matches.
            val carTypeText: String = uiState.value.carTypes
                .firstOrNull { it.id == uiState.value.selectedCarTypeId }
                ?.catalogName ?: "车型"

            // hasCarType falls back to carTypeDefaultText rather than the label's placeholder, so
            // with no matching type it equals that default and the flag is false.
            FilterBarRow(
                brandText = brandText,
                saleStatusText = statusText,
                carTypeText = carTypeText,
                activeFilter = activeFilter.value,
                hasBrand = uiState.value.selectedBrandId != null,
                hasSaleStatus = saleStatusText(uiState.value.selectedSaleStatus) != null,
                hasCarType = (uiState.value.carTypes
                    .firstOrNull { it.id == uiState.value.selectedCarTypeId }
                    ?.catalogName ?: carTypeDefaultText) != carTypeDefaultText,
                onIcebergClick = {
                    scope.launch() {
                        // The scroll runs as a coroutine on scope; the trailing Unit makes the
                        // lambda return Unit instead of the launched Job.
                        scrollToBrandPicker(
                            listState = listState,
                            nav = nav
                        )
                    }
                    Unit
                },
                onSaleStatusClick = {
                    openFilter(
                        scope = scope,
                        listState = listState,
                        activeFilter = activeFilter,
                        target = FilterSheet.SALE_STATUS
                    )
                },
                onCarTypeClick = {
                    openFilter(
                        scope = scope,
                        listState = listState,
                        activeFilter = activeFilter,
                        target = FilterSheet.CAR_TYPE
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // The closing spacer matches the top one, leaving 12dp below the row within the
            // reported bounds.
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}
