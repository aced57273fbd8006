/*
 * Draws a round chat bubble that floats over the screen and can be dragged. It shows the avatar
 * from the auth view model's aiImageVo, or a bundled default icon when there is no avatar. One
 * Animatable holds the bubble's pixel offset, and a hiddenSide state records which edge, if any,
 * the bubble is tucked against. The drag handler and the click wrapper both read and change these
 * two values. Dragging moves a shown bubble freely, tucks it when it is pushed outward at an edge,
 * and pulls it back out when it is pushed inward while tucked. Tapping a tucked bubble slides it
 * out instead of calling onClick.
 */
package com.GarvoZa.xunhuoapp.page.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.consumeAllChanges
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun ChatFloatingBubble(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    authVm: AuthViewModel,
    edgeInset: Dp = 20.dp,
    topInset: Dp = 0.dp,
    bottomInset: Dp = 0.dp,
    snapDurationMs: Int = 200 // 吸边/隐藏/滑出动画时长
) {
    val density = LocalDensity.current

    val config = LocalConfiguration.current
    // 屏幕尺寸（首帧用 config，回调后用 view 尺寸覆盖）
    val screenWidthPx0 = with(density) { config.screenWidthDp.dp.toPx() }
    val screenHeightPx0 = with(density) { config.screenHeightDp.dp.toPx() }
    val view = LocalView.current

    // Before the first layout, view.width and view.height are 0, so the sizes from the
    // configuration are used until the view has been measured.
    var screenWidthPx = screenWidthPx0
    var screenHeightPx = screenHeightPx0
    if (view.width > 0){
        screenWidthPx = view.width.toFloat()
    }
    if (view.height > 0) {
        screenHeightPx = view.height.toFloat()
    }

    val userInfo = authVm.userInfo.collectAsState()
    val aiImageVo = authVm.aiImageVo.collectAsState()


    // All bounds are computed from sizePx, so this value must match the size(62.dp) on the Box; if
    // the two differ, the edge positions are wrong.
    val sizeDp = 62.dp
    val sizePx = with(density) { sizeDp.toPx() }
    val edgeInsetPx = with(density) { edgeInset.toPx() }
    val topPx = with(density) { topInset.toPx() }
    val bottomPx = with(density) { bottomInset.toPx() }
    // The drag amount is checked for each pointer event and is not summed, so one move must exceed
    // 6 dp. At density 3 that is 18 px: a 20 px outward move tucks the bubble, while a 10 px move
    // only holds it at the edge.
    val snapThreshold = with(density) { 6.dp.toPx() }  // 判定“推出边缘”的拖拽量阈值

    // 边界（显示态）
    val maxXShow = (screenWidthPx - sizePx).coerceAtLeast(0f)

    val visibleTop = topPx
    // Keeping visibleBottom at or above visibleTop stops the Y range from being inverted on short
    // screens, because coerceIn throws on an inverted range.
    val visibleBottom = (screenHeightPx - sizePx - bottomPx).coerceAtLeast(visibleTop)
    // The bubble starts flush with the right edge, centred vertically in the allowed band.
    val startOffset = Offset(maxXShow, (visibleTop + visibleBottom) / 2f)

    // 横向隐藏时的目标 X（只露 edgeInsetPx）
    val hiddenXLeft = -(sizePx - edgeInsetPx) // 隐藏到左边：只露出 edgeInsetPx
    // With the 62 dp size and the default 20 dp inset, the left hidden X is -42 dp, so a 20 dp
    // strip stays on screen on either side.
    val hiddenXRight = screenWidthPx - edgeInsetPx // 隐藏到右边

    // 当前隐藏在哪一侧（null 表示显示态）
    var hiddenSide: ChatHiddenSide? by remember { mutableStateOf<ChatHiddenSide?>(null) }

    // remember keeps one Animatable across recompositions, so startOffset only sets its first
    // value.
    val position = remember { Animatable(startOffset, Offset.VectorConverter) }

    LaunchedEffect(Unit) {
        position.snapTo(startOffset)
    }

    val scope = rememberCoroutineScope()

    // Gesture detection restarts whenever hiddenSide or the bounds change, so the drag lambda
    // always sees their current values.
    val dragModifier = Modifier.pointerInput(hiddenSide, 0f, maxXShow, visibleTop, visibleBottom) {
        detectDragGestures { change, dragAmount ->
            change.consumeAllChanges()

            // 纵向始终可拖（保证仍能上下移动）
            val newY = (position.value.y + dragAmount.y).coerceIn(visibleTop, visibleBottom)

            // While the bubble is tucked, horizontal movement pins X to the hidden position, but Y
            // still follows the finger.
            val newX = when (hiddenSide) {
                ChatHiddenSide.LEFT -> {
                    // 左隐藏：向右推出才可显示；其他横向无效
                    if (dragAmount.x > snapThreshold) {
                        // hiddenSide is cleared first, so later events use the shown-state logic.
                        // The return skips the snapTo at the end, which would interrupt the
                        // slide-out.
                        hiddenSide = null
                        scope.launch {
                            position.animateTo(Offset(0f, newY), tween(snapDurationMs, easing = FastOutSlowInEasing))
                        }
                        return@detectDragGestures
                    }
                    hiddenXLeft
                }
                ChatHiddenSide.RIGHT -> {
                    // 右隐藏：向左推出才可显示；其他横向无效
                    if (dragAmount.x < -snapThreshold) {
                        hiddenSide = null
                        scope.launch {
                            position.animateTo(Offset(maxXShow, newY), tween(snapDurationMs, easing = FastOutSlowInEasing))
                        }
                        return@detectDragGestures
                    }
                    hiddenXRight
                }
                null -> {
                    // 显示态：正常横向跟随
                    val xShow = (position.value.x + dragAmount.x).coerceIn(0f, maxXShow)

                    // 停靠判定（在真实显示边界上）
                    val nearLeft  = xShow <= 0f + 0.5f
                    // The 0.5 px tolerance lets float rounding still count as being at the edge.
                    // Because xShow already includes this event's delta, a fast outward drag a few
                    // pixels from the edge can clamp to the edge and tuck in the same event.
                    val nearRight = xShow >= maxXShow - 0.5f

                    // 在边缘时被“向外拖”达到阈值 -> 进入隐藏并跟随手势一起消失
                    if (nearLeft && dragAmount.x < -snapThreshold) {
                        hiddenSide = ChatHiddenSide.LEFT
                        scope.launch { position.animateTo(Offset(hiddenXLeft, newY), tween(snapDurationMs, easing = FastOutSlowInEasing)) }
                        return@detectDragGestures
                    }
                    if (nearRight && dragAmount.x > snapThreshold) {
                        hiddenSide = ChatHiddenSide.RIGHT
                        scope.launch { position.animateTo(Offset(hiddenXRight, newY), tween(snapDurationMs, easing = FastOutSlowInEasing)) }
                        return@detectDragGestures
                    }
                    // 仍在显示区：跟随手指
                    xShow
                }
            }

            // 跟随手指（显示/隐藏态统一）
            scope.launch { position.snapTo(Offset(newX, newY)) }
        }
    }

    // 点击逻辑：隐藏态→滑出并吸边；显示态→回调 onClick
    val onClickWrapped: () -> Unit = {
        scope.launch {
            // hiddenSide is read inside the launched coroutine, so the state at the moment the tap
            // is handled decides the result; the current Y is kept.
            when (hiddenSide) {
                ChatHiddenSide.LEFT -> {
                    hiddenSide = null
                    position.animateTo(Offset(0f, position.value.y), tween(snapDurationMs, easing = FastOutSlowInEasing))
                }
                ChatHiddenSide.RIGHT -> {
                    hiddenSide = null
                    position.animateTo(Offset(maxXShow, position.value.y), tween(snapDurationMs, easing = FastOutSlowInEasing))
                }
                // onClick fires only when the bubble is fully shown.
                null -> onClick()
            }
        }
    }

    // A missing or blank avatar URL becomes null, which selects the default drawable below.
    val avatarUrl = aiImageVo.value?.avatar?.let { url ->
        if (url.isNotBlank()) {
            url
        } else {
            null
        }
    }

    // The offset lambda reads position during layout, so animation frames move the bubble without
    // recomposing it.
    Box(
        modifier = modifier
            .offset { IntOffset(position.value.x.roundToInt(), position.value.y.roundToInt()) }
            .size(62.dp)
            .clip(CircleShape)
            .then(dragModifier)
            .zIndex(1f)
            .clickable { onClickWrapped() },
        contentAlignment = Alignment.Center
    ) {
        // The cache keys join the URL with the aiImageVo id, so entries with the same URL but
        // different ids are cached apart.
        if (avatarUrl != null) {
            // 自定义头像：小于气泡本身（内边距）
            val request = ImageRequest.Builder(view.context)
                .data(avatarUrl)
                .memoryCacheKey("${avatarUrl}_${aiImageVo.value?.id}")
                .diskCacheKey("${avatarUrl}_${aiImageVo.value?.id}")
                .build()

            AsyncImage(
                model = request,
                contentDescription = "avatar",
                modifier = Modifier
                    .size(50.dp)
            )
        } else {
            // The default icon fills the whole 62 dp circle, while a custom avatar is drawn at 50
            // dp.
            Image(
                painter = painterResource(id = R.drawable.ic_ai_chat_entry),
                contentDescription = "avatar_default",
                modifier = Modifier
                    .size(62.dp)
            )
        }
    }
}
