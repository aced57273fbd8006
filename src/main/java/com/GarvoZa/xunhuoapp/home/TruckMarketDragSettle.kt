/*
 * A positive release drag is handed to ScrollByEffect in a new coroutine of the caller's scope. A
 * zero or negative delta launches nothing.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 松手时若拖动量为正，则在当前作用域中另起协程执行滚动动画。
 */
internal fun CoroutineScope.settleDragScroll(
    listState: LazyListState,
    dragDelta: Float,
) {
    if (dragDelta > 0f) {
        launch { ScrollByEffect(listState, dragDelta).run() }
    }
}
