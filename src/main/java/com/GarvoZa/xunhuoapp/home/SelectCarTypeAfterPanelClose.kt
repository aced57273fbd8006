/*
 * Clears the open filter sheet and waits for the dropdown panel to finish closing, then hands the
 * picked car type id (null passes through) to the view model.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.MutableState

/** 选车型后：先关下拉再更新 VM */
internal suspend fun selectCarTypeAfterPanelClose(
    vm: TruckMarketViewModel,
    pickedId: Long?,
    activeFilter: MutableState<FilterSheet?>,
    panelState: MutableTransitionState<Boolean>,
) {
    activeFilter.value = null
    panelState.awaitPanelClosed()
    vm.selectCarType(pickedId)
}
