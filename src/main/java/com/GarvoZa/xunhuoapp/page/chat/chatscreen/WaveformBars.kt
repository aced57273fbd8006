/*
 * Draws a row of white rounded bars, mirrored around the canvas's vertical center, as an animated
 * waveform. An infinite transition moves a phase value between 0 and 1. Each frame, the draw
 * lambda reads that phase, sums two sine waves, and scales the result by a bell-shaped envelope to
 * get each bar's height. The bar count comes from the canvas width, so the bars fill it and sit
 * centered.
 */
package com.GarvoZa.xunhuoapp.page.chat.chatscreen

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

@Composable
fun WaveformBars(
    modifier: Modifier = Modifier,
    active: Boolean,
    // 柱宽 2，间距 1.6，圆角 rx 1
    barWidth: Dp = 2.dp,
    barGap: Dp = 1.6.dp,
    cornerRadius: Dp = 8.dp,
    padding: Dp = 2.dp,

    // 振幅基础：widthFraction + amplitude
    widthFraction: Float = 0.94f,
    durationMillis: Int = 2400,
    amplitude: Float = 0.85f
) {
    // ✅ 无论 active 是否为 true，永远开启动画
    val density = LocalDensity.current
    val infiniteTransition = rememberInfiniteTransition(label = "wf-phase")
    // Reverse mode runs the phase 0→1 over durationMillis, then back 1→0. The bars therefore sway
    // back and forth instead of scrolling one way.
    val phase = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = durationMillis, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "phase"
    )

    // 相位周期（一个完整 2π）
    val twoPi = 2f * PI.toFloat()

    // 镜像柱图
    val drawBars: DrawScope.() -> Unit = remember(phase, density, padding, barWidth, barGap, widthFraction, amplitude, twoPi) {
        {
            // dp → px
            val paddingPx = with(density) { padding.toPx() }
            val barWidthPx = with(density) { barWidth.toPx() }
            val barGapPx = with(density) { barGap.toPx() }

            val h = size.height
            val wCanvas = size.width

            // Usable bar height. For example, h=40px, widthFraction=0.94 and padding=4px give
            // 37.6−8 = 29.6px.
            val avail = min(h * widthFraction, h) - paddingPx * 2f
            val centerY = h / 2f

            // 柱子数量：尽量铺满宽度（类似 SVG 视口）
            val step = barWidthPx + barGapPx
            // Adding one gap to the width accounts for the last bar having no trailing gap. For
            // example, width 100, bar 4, gap 3.2: (103.2)/7.2 → 14 bars.
            val n = max(1, floor((wCanvas + barGapPx) / step).toInt())

            // 整体居中
            val totalW = n * barWidthPx + (n - 1) * barGapPx
            // Continuing the example: 14·4 + 13·3.2 = 97.6, so left starts at 1.2px.
            var left = (wCanvas - totalW) / 2f

            // 微抖动（非常轻）让边缘不太平
            val jitter = 0.035f

            for (i in 0 until n) {
                // A single bar is treated as the center one, which avoids dividing by zero.
                val u = if (n > 1) i / (n - 1f) else 0.5f // 0..1

                // 钟形包络：中间大两端小，接近 SVG 的镜像效果
                val t = 2f * u - 1f                    // -1..1
                // The bell is 1 at the center and about 0 at both ends. The clamp stops cos(π/2)
                // from rounding slightly negative, since pow of a negative number gives NaN.
                val bell = cos(abs(t) * (Math.PI / 2)).toFloat().coerceAtLeast(0f).pow(1.9f)

                // 两路正弦相位叠加
                val tp = t * PI.toFloat()
                // Amplitude scales how far the phase shifts each wave, so it sets the travel
                // speed, not the bar height.
                val ph1 = 6.2f * tp - phase.value * twoPi * (amplitude * 0.80f)
                val ph2 = tp * 3.0f - phase.value * twoPi * (amplitude * 0.48f) + 1.05f

                // 合成波 + 轻抖动
                var lvl = 0f
                // Each sine is mapped into 0..1, and the weights sum to 1. The jitter depends only
                // on the index, so it never animates.
                lvl += 0.66f * ((sin(ph1) + 1f) * 0.5f)
                lvl += 0.34f * ((sin(ph2) + 1f) * 0.5f)
                lvl += jitter * sin(i * 0.23f)
                lvl = lvl.coerceIn(0f, 1f)

                // smoothstep 让分布更接近 SVG
                val shaped = lvl * lvl * (3f - 2f * lvl)

                // 两端收缩 + 极低底限，不做 gamma（保持自然起落）
                val amp = 0.10f + 0.90f * bell * shaped

                val minPx = avail * 0.10f
                // Amp spans 0.10..1. The end bars have bell 0, so they get 0.1·avail +
                // 0.9·avail·0.10 = 0.19·avail.
                var barH = minPx + (avail - minPx) * amp
                barH = max(1f, barH) // 防回平

                val half = barH / 2f
                // Clamping keeps each bar inside the padding, even when barH exceeds the drawable
                // height.
                val top = max(centerY - half, paddingPx)
                val bottom = min(centerY + half, h - paddingPx)

                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(left, top),
                    size = Size(barWidthPx, bottom - top),
                    // SVG rx="1"，转 1dp
                    cornerRadius = with(density) { CornerRadius(1.dp.toPx(), 1.dp.toPx()) }
                )
                left += step
            }
        }
    }

    // The lambda reads phase.value while drawing, so each animation frame triggers a redraw of the
    // Canvas.
    Canvas(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(Color.Transparent),
        onDraw = drawBars
    )
}
