/*
 * Draws a 40% black scrim below a top offset, and tapping it clears the shared active filter
 * sheet. It is an extension invoke on AnimatedVisibilityScope, so callers use it inside an
 * AnimatedVisibility content block.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** 吸顶区域下方半透明遮罩，点击关闭筛选面板 */
internal class TruckMarketFilterScrim(
    private val topDp: Dp,
    private val activeFilter: MutableState<FilterSheet?>,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Remembered so the same source survives recomposition, and with a null indication the tap
        // shows no ripple.
        val source = remember { MutableInteractionSource() }
        // The top padding leaves the area above topDp uncovered, so the sticky header stays
        // visible and can still be tapped.
        Box(
            Modifier
                .fillMaxSize()
                .padding(top = topDp)
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(interactionSource = source, indication = null) { activeFilter.value = null },
        )
    }
}
