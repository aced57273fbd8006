/*
 * Clears the open filter sheet and suspends until the panel has closed, then hands the picked sale
 * status (which may be null) to the view model.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.MutableState

/** 选在售状态后：先收下拉，再更新 VM（与 [selectCarTypeAfterPanelClose] 一致） */
internal suspend fun selectSaleStatusAfterPanelClose(
    vm: TruckMarketViewModel,
    picked: Int?,
    activeFilter: MutableState<FilterSheet?>,
    panelState: MutableTransitionState<Boolean>,
) {
    activeFilter.value = null
    panelState.awaitPanelClosed()
    vm.selectSaleStatus(picked)
}
