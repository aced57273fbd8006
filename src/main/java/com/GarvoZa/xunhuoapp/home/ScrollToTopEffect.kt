/*
 * Suspends while the list animates until index 2 is the first visible item, scrolling up or down
 * as needed.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.lazy.LazyListState

/** 以动画滚动到索引 2 的条目。 */
internal class ScrollToTopEffect(private val listState: LazyListState) {
    suspend fun run() {
        if (listState.firstVisibleItemIndex < 2) {
            listState.animateScrollToItem(2)
        } else {
            listState.animateScrollToItem(2)
        }
    }
}
