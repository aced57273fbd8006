/*
 * Fills the lazy list's remaining space with a light grey box below the second-level sidebar
 * items.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.GarvoZa.xunhuoapp.api.home.GreenCategoryNode

// 填满列表剩余空间的背景；选中最后一项时右上角带圆角
@Composable
internal fun LazyItemScope.SecondSidebarItemBackground(
    selectedIndex: Int,
    seconds: List<GreenCategoryNode>,
) {
    // Only the top-end corner can be rounded, and only when the last item is selected. For an
    // empty list lastIndex is -1, so the corner is rounded only if selectedIndex is also -1.
    val topEnd =
        if (selectedIndex == seconds.lastIndex) 10.dp else 0.dp
    // fillParentMaxSize sizes the box to the list's own maximum size, not to its content.
    Box(
        modifier = Modifier
            .fillParentMaxSize()
            .fillMaxWidth()
            .background(
                Color(0xFFF5F6FA),
                RoundedCornerShape(
                    topEnd = topEnd
                )
            )
    )
}
