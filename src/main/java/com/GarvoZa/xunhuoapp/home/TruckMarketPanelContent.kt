/*
 * Draws the body of a filter panel that shows either a sale-status dropdown or a car-type
 * dropdown, picked by the FilterSheet given at construction. The class keeps its collaborators as
 * constructor fields and is called like a composable function through invoke. The current
 * selections are read from uiState during composition. When the user picks a value, a suspend
 * helper is launched in the given scope and receives the view model, the active-filter state and
 * the panel's transition state along with the choice.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 筛选面板内容：售卖状态或车辆类型 */
internal class TruckMarketPanelContent(
    private val sheetToShow: FilterSheet,
    private val scope: CoroutineScope,
    private val panelState: MutableTransitionState<Boolean>,
    private val vm: TruckMarketViewModel,
    private val uiState: State<CarPriceUIState>,
    private val activeFilter: MutableState<FilterSheet?>
) {
    /**
     * Reading uiState.value here makes the shown dropdown recompose whenever a new state value is
     * published.
     */
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // Only the two bottom corners are rounded, at 12 dp, while the top corners stay square.
        Box(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 12.dp, bottomStart = 12.dp))
                .background(Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth() ,
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                // A thin light-grey line marks the panel's top edge, followed by an 18 dp gap
                // before the options.
                Divider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 0.8.dp,
                    color = Color(0xFFF3F5F7)
                )
                Spacer(modifier = Modifier.height(18.dp))
                // Because sheetToShow is a constructor value, a given instance always renders the
                // same dropdown branch.
                when (sheetToShow) {
                    FilterSheet.SALE_STATUS -> {
                        // The 18 dp bottom padding matches the 18 dp spacer above, so the options
                        // sit with equal space on both sides.
                        Column(modifier = Modifier.padding(bottom=18.dp),verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            SaleStatusDropdown(
                                selectedStatus = uiState.value.selectedSaleStatus,
                                onStatusChange = { status ->
                                    scope.launch {
                                        // The dropdown callback cannot suspend, so the helper runs
                                        // in a new coroutine launched in scope. Several quick
                                        // picks each start their own coroutine.
                                        selectSaleStatusAfterPanelClose(
                                            vm,
                                            status,
                                            activeFilter,
                                            panelState
                                        )
                                    }
                                }
                            )
                        }
                    }
                    FilterSheet.CAR_TYPE -> {
                        Column(modifier = Modifier.padding(bottom=18.dp),verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            CarTypeDropdown(
                                carTypes = uiState.value.carTypes,
                                selectedCarTypeId = uiState.value.selectedCarTypeId,
                                onCarTypeChange = { id ->
                                    scope.launch {
                                        // This follows the same launch pattern as the sale-status
                                        // branch, but it passes the selected car-type id instead
                                        // of a status.
                                        selectCarTypeAfterPanelClose(
                                            vm,
                                            id,
                                            activeFilter,
                                            panelState
                                        )
                                    }
                                }
                            )
                        }
                    }
                }
            }

        }
    }
}
