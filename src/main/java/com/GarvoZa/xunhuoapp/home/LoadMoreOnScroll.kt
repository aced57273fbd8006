/*
 * Asks the view model for the next page when the last fully visible index comes within three of
 * the end.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.runtime.State

/**
 * 滚动接近列表底部时拉下一页。
 */
internal class LoadMoreOnScroll(
    private val headerCount: Int,
    private val vm: TruckMarketViewModel,
    private val ui: State<CarPriceUIState>
) {

    suspend operator fun invoke(lastCompletely: Int) {
        val total = headerCount + ui.value.items.size
        if (ui.value.items.isEmpty() || ui.value.items.size >= ui.value.total) return
        // For example, 2 headers and 20 items give a total of 22, so index 19 or later triggers a
        // load.
        if (lastCompletely >= total - 3) {
            vm.loadList()
        }
    }
}
