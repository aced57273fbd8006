/*
 * Suspends while the list animates its scroll back to the first item.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
