/*
 * Suspends while the list animates by dy pixels; a negative dy scrolls back toward the start.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

/** 以动画将列表滚动 [dy] 像素。 */
internal class ScrollByEffect(private val listState: LazyListState, private val dy: Float) {
    suspend fun run() {
        listState.animateScrollBy(dy)
    }
}
