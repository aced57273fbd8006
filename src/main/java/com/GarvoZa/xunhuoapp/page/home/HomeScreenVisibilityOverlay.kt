/*
 * Draws a tinted layer over its parent Box, starting `tabsTopDp` below the top so the area above
 * stays uncovered. Each tap on the layer calls `vm.toggleExpanded`.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

// 标签栏下方的半透明遮罩，点击时切换展开状态
internal class HomeScreenVisibilityOverlay(
    private val thisBox: BoxScope,
    private val tabsTopDp: Dp,
    private val vm: HomeViewModel,
) {
    @Composable operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
// `matchParentSize` exists only in `BoxScope`, so the Box is built inside the passed-in scope.
thisBox.apply {
                                    // The alpha byte 0x99 makes the layer partly see-through.
                                    // `indication = null` removes the press ripple, and the
                                    // remembered interaction source stays the same across
                                    // recompositions.
                                    Box(
                                        modifier = Modifier
                                            .matchParentSize()
                                            .padding(top = tabsTopDp)
                                            .background(Color(0x990F1115))
                                            .clickable(
                                                interactionSource = remember { MutableInteractionSource() },
                                                indication = null
                                            ) {
                                                vm.toggleExpanded()
                                            },
                                    )
                                }
    }
}
