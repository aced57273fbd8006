/*
 * Draws a draggable round bubble with an animated image, placed in pixels by an Animatable whose
 * value is copied into the shared VoiceWakeOverlayState.offset flow after every snap or animation.
 * Dragging moves it within the screen bounds. A quick horizontal flick at a side edge animates it
 * mostly off-screen so only horizontalMargin stays visible, and a flick back or a tap brings it
 * out again. A tap on the fully shown bubble calls VoiceWakeOverlayState.hide() and then onClick,
 * while a LaunchedEffect pulls outside changes to the shared offset back into the local
 * Animatable.
 */
package com.GarvoZa.xunhuoapp.voice

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.consumeAllChanges
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.page.common.ChatHiddenSide as HiddenSide
import com.GarvoZa.xunhuoapp.utils.webm.GlideWebp

import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The margin parameters are dp amounts passed as Float and turned into pixels below, so every
 * position in this function is in pixels.
 */
@Composable
fun VoiceWakeFloatingBubble(
    onClick: () -> Unit,
    /** 外部传入的 modifier */
    modifier: Modifier = Modifier,
    /** 控制是否可操作与显示 */
    enabled: Boolean = true,
    /** 悬浮模式下的左右边距（色块可露出的最小可见宽度） */
    horizontalMargin: Float = 20f,
    /** 顶部安全距，也可留 0 */
    topMargin: Float = 0f,
    /** 底部安全距，也可留 0 */
    bottomMargin: Float = 0f,
    /** 停靠/展开的动画时长 */
    snapDurationMs: Int = 200
) {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val view = LocalView.current
    val screenWidthDp = configuration.screenWidthDp.dp
    val screenHeightDp = configuration.screenHeightDp.dp
    var screenWidthPx = with(density) { screenWidthDp.toPx() }
    var screenHeightPx = with(density) { screenHeightDp.toPx() }
    // Once the host view has been laid out, its measured pixel size replaces the
    // configuration-based estimate. Before layout, when the width is 0, the estimate stays.
    if (view.width > 0) screenWidthPx = view.width.toFloat()
    if (view.height > 0) screenHeightPx = view.height.toFloat()

    val bubbleSize = 62.dp
    val bubblePx = with(density) { bubbleSize.toPx() }
    val horizontalMarginPx = with(density) { horizontalMargin.dp.toPx() }
    val topMarginPx = with(density) { topMargin.dp.toPx() }
    val bottomMarginPx = with(density) { bottomMargin.dp.toPx() }
    val dragTriggerPx = with(density) { 6.dp.toPx() }
    // Example: a 1080 px wide view at density 2.75 gives bubblePx 170.5, so maxX is 909.5.
    val maxX = (screenWidthPx - bubblePx).coerceAtLeast(0f)
    // Clamping to at least topMarginPx keeps maxY >= topMarginPx, so the coerceIn(topMarginPx,
    // maxY) calls never get an empty range, which would throw.
    val maxY = (screenHeightPx - bubblePx - bottomMarginPx).coerceAtLeast(topMarginPx)
    // The default spot is flush with the right edge, halfway between the top margin and maxY.
    val defaultOffset = Offset(maxX, (topMarginPx + maxY) / 2f)
    // With horizontalMargin 20 dp at density 2.75 (55 px), hiddenLeftX is -(170.5 - 55) = -115.5
    // and hiddenRightX is 1080 - 55 = 1025, so 55 px of the bubble stays on screen either way.
    val hiddenLeftX = -(bubblePx - horizontalMarginPx)
    val hiddenRightX = screenWidthPx - horizontalMarginPx

    // The hidden side lives only in this composition. The LaunchedEffect below works it out again
    // from the offset.
    var hiddenSide by remember { mutableStateOf<HiddenSide?>(null) }
    val savedOffset by VoiceWakeOverlayState.offset.collectAsState()
    // A saved value of exactly (0, 0) counts as no saved position and falls back to the default.
    val initialOffset = if (savedOffset == Offset.Zero) defaultOffset else savedOffset
    // The Animatable is created without a key, so initialOffset only counts on first composition.
    // Later outside changes arrive through the LaunchedEffect.
    val pos = remember { Animatable(initialOffset, Offset.VectorConverter) }
    val scope = rememberCoroutineScope()
    val globalOffset by VoiceWakeOverlayState.offset.collectAsState()
    // This keeps the local Animatable in step with the shared offset and writes the default back
    // when the shared value is still Zero and the bubble itself is not sitting at (0, 0).
    LaunchedEffect(globalOffset) {
        val effectiveOffset = if (globalOffset == Offset.Zero && pos.value != Offset.Zero) defaultOffset else globalOffset
        if (pos.value != effectiveOffset) {
            pos.snapTo(effectiveOffset)
            VoiceWakeOverlayState.updateOffset(effectiveOffset)
        }
        // The 0.5 px tolerance absorbs float rounding when checking whether the offset sits at a
        // hidden X.
        hiddenSide = when {
            effectiveOffset.x <= hiddenLeftX + 0.5f -> HiddenSide.LEFT
            effectiveOffset.x >= hiddenRightX - 0.5f -> HiddenSide.RIGHT
            else -> null
        }
    }

    // When any key changes, the gesture detector block is cancelled and started again. That
    // includes hiddenSide, which onDrag itself sets.
    val dragModifier = Modifier.pointerInput(hiddenSide, 0f, maxX, topMarginPx, maxY) {
        detectDragGestures(
            onDrag = { change, dragAmount ->
                change.consumeAllChanges()
                val newY = (pos.value.y + dragAmount.y).coerceIn(topMarginPx, maxY)
                val newX = when (hiddenSide) {
                    null -> {
                        val target = (pos.value.x + dragAmount.x).coerceIn(0f, maxX)
                        val nearLeft = target <= 0f + 0.5f
                        val nearRight = target >= maxX - 0.5f
                        // Hiding needs the bubble already at the edge and a single drag step
                        // longer than 6 dp (16.5 px at density 2.75) toward it. A slow drag to the
                        // edge just stops there.
                        val shouldHideLeft = nearLeft && dragAmount.x < -dragTriggerPx
                        val shouldHideRight = nearRight && dragAmount.x > dragTriggerPx
                        if (shouldHideLeft) {
                            hiddenSide = HiddenSide.LEFT
                            val targetOffset = Offset(hiddenLeftX, newY)
                            // The hide is animated in a coroutine. The return below skips the
                            // snapTo at the end of onDrag for this event.
                            scope.launch {
                                pos.animateTo(
                                    targetOffset,
                                    tween(snapDurationMs, easing = FastOutSlowInEasing)
                                )
                                VoiceWakeOverlayState.updateOffset(targetOffset)
                            }
                            return@detectDragGestures
                        } else if (shouldHideRight) {
                            hiddenSide = HiddenSide.RIGHT
                            val targetOffset = Offset(hiddenRightX, newY)
                            scope.launch {
                                pos.animateTo(
                                    targetOffset,
                                    tween(snapDurationMs, easing = FastOutSlowInEasing)
                                )
                                VoiceWakeOverlayState.updateOffset(targetOffset)
                            }
                            return@detectDragGestures
                        } else {
                            target
                        }
                    }
                    HiddenSide.LEFT -> {
                        // While hidden on the left, X stays pinned and only Y follows the finger,
                        // until one step moves more than the trigger distance to the right.
                        val shouldReveal = dragAmount.x > dragTriggerPx
                        if (shouldReveal) {
                            hiddenSide = null
                            val targetOffset = Offset(0f, newY)
                            scope.launch {
                                pos.animateTo(
                                    targetOffset,
                                    tween(snapDurationMs, easing = FastOutSlowInEasing)
                                )
                                VoiceWakeOverlayState.updateOffset(targetOffset)
                            }
                            return@detectDragGestures
                        } else {
                            hiddenLeftX
                        }
                    }
                    HiddenSide.RIGHT -> {
                        val shouldReveal = dragAmount.x < -dragTriggerPx
                        if (shouldReveal) {
                            hiddenSide = null
                            // Bringing the bubble out on the right places it at maxX, fully on
                            // screen against the edge.
                            val targetOffset = Offset(maxX, newY)
                            scope.launch {
                                pos.animateTo(
                                    targetOffset,
                                    tween(snapDurationMs, easing = FastOutSlowInEasing)
                                )
                                VoiceWakeOverlayState.updateOffset(targetOffset)
                            }
                            return@detectDragGestures
                        } else {
                            hiddenRightX
                        }
                    }
                }
                val targetOffset = Offset(newX, newY)
                scope.launch {
                    // snapTo stops any running animateTo on pos. While the bubble is hidden, X is
                    // pinned to the hidden position, so a snap during a hide animation still lands
                    // off-screen.
                    pos.snapTo(targetOffset)
                    VoiceWakeOverlayState.updateOffset(targetOffset)
                }
            }
        )
    }

    // The offset is applied before size and clip, so the bubble moves as a whole. When disabled,
    // it stays composed but is invisible, drawn below its siblings, takes no drags and ignores
    // clicks.
    val baseModifier = modifier
        .offset { IntOffset(pos.value.x.roundToInt(), pos.value.y.roundToInt()) }
        .size(bubbleSize)
        .clip(CircleShape)
        .then(if (enabled) dragModifier else Modifier)
        .zIndex(if (enabled) 1f else -1f)
        .alpha(if (enabled) 1f else 0f)
        .clickable(enabled = enabled) {
            // A coroutine is needed because animateTo suspends until the reveal animation ends.
            scope.launch {
                when (hiddenSide) {
                    null -> {
                        // The overlay state is told to hide before the caller's onClick runs.
                        VoiceWakeOverlayState.hide()
                        onClick()
                    }
                    HiddenSide.LEFT -> {
                        hiddenSide = null
                        // A tap brings a hidden bubble out at its current height without calling
                        // onClick. A second tap is then needed to trigger it.
                        val targetOffset = Offset(0f, pos.value.y)
                        pos.animateTo(
                            targetOffset,
                            tween(snapDurationMs, easing = FastOutSlowInEasing)
                        )
                        VoiceWakeOverlayState.updateOffset(targetOffset)
                    }
                    HiddenSide.RIGHT -> {
                        hiddenSide = null
                        val targetOffset = Offset(maxX, pos.value.y)
                        pos.animateTo(
                            targetOffset,
                            tween(snapDurationMs, easing = FastOutSlowInEasing)
                        )
                        VoiceWakeOverlayState.updateOffset(targetOffset)
                    }
                }
            }
        }

    Box(modifier = baseModifier, contentAlignment = Alignment.Center) {
        // The image fills the 62 dp box and is cut to a circle by the clip on the parent.
        GlideWebp(
            resId = R.drawable.remix_of,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Fit
        )
    }
}
