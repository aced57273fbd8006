/*
 * Draws a three-dot loading indicator in which the dots take turns being enlarged, dimmed or left
 * at rest. A coroutine advances a shared phase counter every stepMs. Each dot works out its role
 * from that phase, and its own animations ease its scale and alpha toward that role's targets.
 */
package com.GarvoZa.xunhuoapp.page.chat.chatscreen

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * "Thinking" 动画：三个圆点依次放大、变暗，模拟打字机 loading。
 */
@Composable
fun ThinkingDots(
    dotSize: Dp = 6.dp,
    peakScale: Float = 1.55f,
    dimScale: Float = 0.75f,
    spacing: Dp = 6.dp,
    color: Color = Color(0xFF7D6AED),
    stepMs: Long = 360L
) {
    // Phase cycles through 0, 1 and 2 and is the only state here. Each change recomposes the Row,
    // so every dot gets a new role.
    var phase by remember { mutableIntStateOf(0) }
    // Because this is keyed on Unit, the loop starts only once and keeps the stepMs it saw at
    // first composition. It is cancelled when the composable leaves the composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(stepMs)
            phase = (phase + 1) % 3
        }
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing)
    ) {
        for (i in 0 until 3) {
            // 第 (phase+1)%3 个点是 peak，第 (phase+2)%3 个点是 dim，剩下的是 base
            val role = (i - phase + 3) % 3
            // Adding 3 keeps the left operand non-negative, because Kotlin's % keeps the sign of
            // the dividend when i is less than phase.
            val targetScale = when (role) {
                1    -> peakScale
                2    -> dimScale
                else -> 1f
            }
            val targetAlpha = if (role == 2) 0.35f else 1f
            // Each animation lasts 90% of a step, for example 324 ms when stepMs is 360, so a dot
            // settles just before the next phase change.
            val dur = (stepMs * 0.9f).toInt()
            val scale by animateFloatAsState(
                targetValue = targetScale,
                animationSpec = tween(dur, easing = LinearEasing),
                label = "dot-scale"
            )
            val alpha by animateFloatAsState(
                targetValue = targetAlpha,
                animationSpec = tween(dur, easing = LinearEasing),
                label = "dot-alpha"
            )
            // The scale changes the layout size rather than applying a graphics-layer scale, so a
            // growing dot takes more room in the vertically centred Row.
            Box(
                modifier = Modifier
                    .size(dotSize * scale)
                    .graphicsLayer { this.alpha = alpha }
                    .background(color, CircleShape)
            )
        }
    }
}
