/*
 * Maps each emitted index to the float bar flag; for example, 1 hides the bar and 2 shows it.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** 浮动栏显隐：收到的索引不小于 2 时显示。 */
internal class HomeScreenFloatBarCollector(
    private val needShowFloatBar: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        needShowFloatBar.value = value >= 2
    }
}
