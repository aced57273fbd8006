/*
 * Renders one lazy-list item that previews the selected messages and, after every layout
 * placement, writes the item's window-space bounds into the shared cardRect state. The share
 * actions in ShareSurfaceContent receive the same cardRect, so they depend on this item having
 * been placed at least once.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.graphics.Rect
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * 分享卡片item：挂capture目标onGloballyPositioned记录矩形(window坐标)
 */
internal class ShareCardItem(
    private val cardRect: MutableState<Rect?>,
    private val selected: List<Message>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The callback runs after each layout pass, so cardRect keeps following the card through
        // scrolling or resizing.
        Box(
            modifier = Modifier.onGloballyPositioned {
                // window坐标转Android Rect
                cardRect.value = it.boundsInWindow().toAndroidRect()
            }
        ) {
            ShareCardContentPreview(selected)
        }
    }
}
