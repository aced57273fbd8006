/*
 * Compose UI for a voice wake feature: three modal overlays (an enable dialog, an intro overlay
 * and a usage guide), plus a connector line with an avatar. Each overlay returns early unless
 * `show` is true. The caller owns that flag, and no code here sets it, so the callbacks must flip
 * it to close an overlay. The overlays share `noRippleClick`, which handles taps with no press
 * feedback. They also share two button composables: a gradient `SolidButton` and a canvas-drawn
 * outline button. All sizes are fixed dp values.
 */
package com.GarvoZa.xunhuoapp.voice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.GarvoZa.xunhuoapp.R

/**
 * Stateless holder. No composable here keeps visibility or selection state; every change flows out
 * through callbacks.
 */
object VoiceWakeUi {
    // ===== 开启弹窗 =====
    @Composable
    fun EnableDialog(
        show: Boolean,
        onConfirmEnable: () -> Unit,
        onDismiss: () -> Unit
    ) {
        // Returning early drops the whole Dialog from composition. The dialog stays up until the
        // caller sets `show` to false.
        if (!show) return
        // Back press and outside taps are disabled and the dismiss request is a no-op, so the X
        // image is the only exit. `onConfirmEnable` does not close the dialog by itself.
        Dialog(
            onDismissRequest = { /* 不允许点空白关闭，必须 X */ },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        ) {
            // Fixed 351×449 card. A background with a shape paints the rounded corners but does
            // not clip the children.
            Box(
                modifier = Modifier
                    .width(351.dp)
                    .height(449.dp)
                    .background(Color.White, RoundedCornerShape(28.dp))
            ) {
                // 关闭 X（60x60 容器 + 26x26 图标）
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 4.dp, y = (-4).dp)
                        .size(width = 60.dp, height = 60.dp)
                ) {
                    // Only this 26dp image is clickable, not the 60dp box around it, so the hit
                    // target is 26×26. The box offset (4, −4) shifts the icon 4dp right and 4dp up
                    // from the card's top-end corner.
                    Image(
                        painter = painterResource(id = R.drawable.close_x),
                        contentDescription = "关闭",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .size(26.dp)
                            .align(Alignment.Center)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) { onDismiss() }
                    )
                }

                // Centered 310dp column. The fixed parts stack as 187 + 22 + 20 + 30 + 56 = 315dp,
                // plus the height of the two texts.
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .width(310.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.img),
                        contentDescription = "模拟 AirPods",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.width(284.dp).height(187.dp)
                    )

                    Spacer(Modifier.height(22.dp))

                    Text(
                        text = "开启语音唤醒功能",
                        color = Color(0xFF383838),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.width(276.dp)
                    )

                    Spacer(Modifier.height(20.dp))

                    Text(
                        text = "使用AirPods时，可以直接喊出\n“嘿，寻火”便可唤醒语音模式",
                        color = Color(0xFF999999),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                        modifier = Modifier.width(256.dp)
                    )

                    Spacer(Modifier.height(30.dp))

                    // `linearGradient` with no start or end runs from the top-left corner
                    // (`Offset.Zero`) toward the bottom-right (`Offset.Infinite`). Stops at 0.29
                    // and 1.0 leave the first 29% in the first colour.
                    SolidButton(
                        text = "确定开启",
                        width = 260.dp,
                        height = 56.dp,
                        cornerRadius = 24.dp,
                        brush = Brush.linearGradient(
                            0.29f to Color(0xFF751AFF),
                            1.0f to Color(0xFF0084FF)
                        ),
                        color = Color.White,
                        fontSize = 18,
                        lineHeight = 20,
                        onClick = onConfirmEnable
                    )
                }
            }
        }
    }

    /**
     * Takes the font size and line height as Int and converts them to sp. Sizes and corner radius
     * are Dp.
     */
    @Composable
    private fun SolidButton(
        text: String,
        width: Dp,
        height: Dp,
        cornerRadius: Dp,
        brush: Brush,
        color: Color,
        fontSize: Int,
        lineHeight: Int,
        onClick: () -> Unit
    ) {
        // `clip` comes before `background`, so the gradient is cut to the rounded corners.
        Box(
            modifier = Modifier
                .width(width)
                .height(height)
                .clip(RoundedCornerShape(cornerRadius))
                .background(brush = brush)
                .noRippleClick { onClick() },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = color,
                fontSize = fontSize.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = lineHeight.sp
            )
        }
    }

    /**
     * Composable because it calls `remember`, so each call site keeps its own interaction sources
     * across recompositions. Indication is null, so a press shows no ripple.
     */
    @Composable
    private fun Modifier.noRippleClick(onClick: () -> Unit): Modifier =
        this
            .indication(remember { MutableInteractionSource() }, null)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )

    // ===== 新手引导（覆盖层）=====
    @Composable
    fun IntroOverlay(
        show: Boolean,
        onClickGoAuth: () -> Unit,
        onDismiss: () -> Unit
    ) {
        // Same early return as the enable dialog: hiding depends on the caller clearing `show`.
        if (!show) return
        // `usePlatformDefaultWidth = false` plus `fillMaxSize` lets the content cover the whole
        // window, and `decorFitsSystemWindows = false` lets it reach under the system bars. Back
        // press, scrim taps and the X all call `onDismiss`. `onClickGoAuth` does not dismiss by
        // itself.
        Dialog(
            onDismissRequest = { onDismiss() },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // Scrim and content are siblings. The later sibling is drawn on top and gets taps
            // first, so only taps that miss the content reach the scrim.
            Box(modifier = Modifier.fillMaxSize()) {
                // 1) 画底部遮罩（开一个高阶遮罩层，下面所有按钮都透不出去）
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x80000000)) // #000000 50%
                        .noRippleClick { onDismiss() }
                )

                // 2) 内容盒子（覆盖在遮罩之上，只它自己可点）
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter) // 贴底居中
                        .padding(horizontal = 5.dp)
                        .offset(y = (-23).dp)
                ) {
                    // 覆盖在遮罩之上 —— 必须叫 ic_guide（别写错成 ic_guid）
                    Image(
                        painter = painterResource(id = R.drawable.ic_guide),
                        contentDescription = "引导遮罩",
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier
                            .width(361.dp)
                            .noRippleClick { /* 吃掉事件 */ }
                    )

                    // 关闭 X
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 6.dp, y = 4.dp)
                            // 60×60 容器
                            .requiredSize(60.dp)
                    ) {
                        // Only the 22dp image is clickable. `requiredSize` keeps the container at
                        // 60dp even if the parent's constraints are smaller, and the (6, 4) offset
                        // nudges it right and down.
                        Image(
                            painter = painterResource(id = R.drawable.close_x),
                            contentDescription = "关闭",
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .size(22.dp)
                                .align(Alignment.Center) // 视觉在 60×60 的正中央
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { onDismiss() }
                        )
                    }

                    // The content box takes its size from the 361dp `FillWidth` image, whose
                    // height follows the picture's aspect ratio, so this column centers over the
                    // image. The trailing 42dp spacer counts in the column height, which lifts the
                    // texts 21dp above center, plus the −6dp offset.
                    Column(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .width(243.dp)
                            .offset(y = (-6).dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = "使用 AirPods 唤醒语音助手",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.width(242.dp)
                        )

                        Spacer(Modifier.height(12.dp))

                        Text(
                            text = "请保持 AirPods 与手机连接状态，然后喊出“嘿，寻火”，即可自动唤醒语音助手开始副机作战分析。",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.Center,
                            lineHeight = 18.sp,
                            modifier = Modifier.width(243.dp)
                        )

                        Spacer(Modifier.height(45.dp))

                        // Fixed 217×50 size. The 21dp corner radius is below half of 50dp, so the
                        // ends are rounded rather than fully semicircular.
                        CanvasOutlineButton(
                            modifier = Modifier
                                .width(217.dp)
                                .height(50.dp),
                            text = "去授权",
                            onClick = onClickGoAuth
                        )

                        Spacer(Modifier.height(42.dp))
                    }
                }
            }
        }
    }

    // ===== 使用说明覆盖层 =====
    @Composable
    fun UsageGuideOverlay(
        show: Boolean,
        onConfirm: () -> Unit
    ) {
        // `onConfirm` is the only callback. Back press, outside taps, scrim taps and the
        // right-hand button all call it; a tap on the card is consumed by its no-op click and
        // never reaches the scrim.
        if (!show) return
        // The card below has padding before its size, so its bottom sits 200dp above the window
        // bottom. Its gradient end is (311 × 0.7491, 170 × 0.5072) ≈ (233, 86). Brush offsets are
        // pixels, not dp.
        Dialog(
            onDismissRequest = { onConfirm() },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // 用 fillMaxSize 盖全屏遮罩（防穿透）
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x80000000))
                    .noRippleClick { onConfirm() }
            ) {
                // 对齐屏幕底部居中，并抬高 200dp
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 200.dp)
                        .width(311.dp)
                        .height(273.dp)
                        .background(
                            brush = androidx.compose.ui.graphics.Brush.linearGradient(
                                colors = listOf(Color(0xFF7E58FF), Color(0xFF0E85FF)),
                                start = androidx.compose.ui.geometry.Offset.Zero,
                                end = androidx.compose.ui.geometry.Offset(
                                    311f * 0.7491f, 170f * 0.5072f
                                )
                            ),
                            shape = RoundedCornerShape(28.dp)
                        )
                        .noRippleClick { /* 吃点击 */ }
                ) {
                    // 297dp inside the 311dp card leaves 7dp on each side. The column starts 24dp
                    // below the card top.
                    Column(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .width(297.dp)
                            .offset(y = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "使用说明",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(15.dp))
                        Text(
                            text = "•  AirPods 与手机连接后，请保持耳机连接状态以确保唤醒功能可用。\n•  当前仅支持识别固定唤醒词“嘿，寻火”，暂不支持自定义唤醒词。\n•  唤醒语音助手后，系统可能出现一次性打断提示，待其播放完成后，再进行语音输入以提高识别结果。",
                            color = Color(0xFFECE5FF),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.Start,
                            lineHeight = 18.5.sp, // ≈1.32*14
                            modifier = Modifier.width(297.dp)
                        )
                    }

                    // 底部按钮（宽度比 33:13）
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(horizontal = 26.5.dp)
                            .height(42.dp)
                            .offset(y = (-14).dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weights 33:13 split the row after its 26.5dp side padding. In the 311dp
                        // card, 311 − 53 = 258dp, so this box is ≈185.1dp and the right one
                        // ≈72.9dp. Its no-op click only swallows taps, so pressing it does
                        // nothing. The row's −14dp offset lifts the buttons from the card bottom.
                        Box(
                            modifier = Modifier
                                .weight(33f)
                                .height(42.dp)
                                .noRippleClick { /* 吃点击 */ },
                            contentAlignment = Alignment.Center
                        ) {
                            // The canvas fills the box. The Text is a later child, so it draws
                            // over the shape.
                            androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
                                val w = size.width
                                val h = size.height
                                // End point in pixels, capped by size. For w ≥ 149px and h ≥ 42px
                                // it is (149 × 0.8829, 42 × 0.4562) ≈ (131.6, 19.2). Smaller boxes
                                // scale it down.
                                val gradient = androidx.compose.ui.graphics.Brush.linearGradient(
                                    colors = listOf(Color(0xFF7E58FF), Color(0xFF0E85FF)),
                                    start = androidx.compose.ui.geometry.Offset.Zero,
                                    end = androidx.compose.ui.geometry.Offset(
                                        x = Math.min(149f, w) * 0.8829f,
                                        y = Math.min(42f, h) * 0.4562f
                                    )
                                )
                                // Slanted quadrilateral. The top edge runs from 6.67% of w to w,
                                // and the bottom edge from 0 to 89.11% of w. With w = 400 and h =
                                // 126 px, the top starts at 26.7 and the bottom ends at 356.4.
                                val clip = Path().apply {
                                    moveTo(w * 0.0667f, 0f)
                                    lineTo(w, 0f)
                                    lineTo(w * 0.8911f, h)
                                    lineTo(0f, h)
                                    close()
                                }
                                // The gradient rect covers the whole canvas, but only the part
                                // inside the clip path is painted.
                                clipPath(clip) { drawRect(gradient) }

                                // Short accent stroke from (0.6924w, 0.7976h) to (0.7412w, h).
                                // With w = 400 and h = 126 it runs from (277, 100.5) to (296.5,
                                // 126). It is 1.4px wide at 0.88 alpha.
                                val p = Path().apply {
                                    moveTo(w * 0.6924f, h * 0.7976f)
                                    lineTo(w * 0.7412f, h)
                                }
                                drawPath(
                                    path = p, color = Color(0xFFE5FF59), alpha = 0.88f,
                                    style = Stroke(width = 1.4f)
                                )
                            }
                            Text(
                                "购买鹰眼微信后使用",
                                color = Color(0xFFA9FF00),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }

                        // Zero width adds no gap; the two weighted boxes take the whole row.
                        Spacer(Modifier.width(0.dp))

                        // A 363.5dp radius far exceeds half the 42dp height, so the shape is a
                        // capsule. Inside the card, this is the only control that calls
                        // `onConfirm`.
                        Box(
                            modifier = Modifier
                                .weight(13f)
                                .height(42.dp)
                                .background(
                                    Color.White.copy(alpha = 0.35f),
                                    RoundedCornerShape(363.5.dp)
                                )
                                .noRippleClick { onConfirm() },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "我知道了",
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }
        }
    }

    @Composable
    fun ConnectorWithAvatar() {
        // Stacks a 21×89dp canvas over the avatar, both centered on the same vertical axis.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 绘制交棒线：顶部倒三角 + 竖线
            Canvas(modifier = Modifier.width(21.dp).height(89.dp)) {
                val w = size.width
                val h = size.height
                val lineColor = Color(0xFF3FC5BE)
                // A 20dp tip in a 21dp canvas with cx = 10.5dp spans x from 0.5 to 20.5dp. The tip
                // point sits 10dp down.
                val tipH = 10.dp.toPx()
                val tipW = 20.dp.toPx()
                val cx = w / 2f
                val tri = Path().apply {
                    moveTo(cx - tipW / 2f, 0f)
                    lineTo(cx + tipW / 2f, 0f)
                    lineTo(cx, tipH)
                    close()
                }
                drawPath(tri, lineColor)
                val sw = 0.8.dp.toPx()
                // y0 = 10 − 1 = 9dp, so the line starts 1dp inside the triangle and leaves no
                // seam. It runs to the canvas bottom at 89dp, 0.8dp wide.
                val y0 = tipH - 1.dp.toPx()
                drawLine(lineColor, Offset(cx, y0), Offset(cx, h), strokeWidth = sw)
            }

            // 头像整体上移 14dp
            Box(
                modifier = Modifier
                    .offset(y = (-14).dp),
                contentAlignment = Alignment.TopStart
            ) {
                // This −14dp offset plus the −18dp inside the avatar moves it 32dp up, over the
                // lower end of the line. Offsets do not change measured size, so the column still
                // reserves the avatar's full height at the unshifted spot.
                AvatarWithBadge()
            }
        }
    }

    @Composable
    private fun AvatarWithBadge() {
        // An 88dp column centers the 70dp avatar box. The 75×102 image uses `size`, which yields
        // to the box's 70dp constraints, so it lays out at 70×70 before the circle clip and crop.
        // The badge's negative offset pokes past the box, which Box does not clip.
        Column(
            modifier = Modifier
                // 整体上移 18dp
                .offset(y = (-18).dp)
                .width(88.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ===== 头像 =====
            Box(
                modifier = Modifier.size(70.dp),
                contentAlignment = Alignment.Center
            ) {
                // 白底圆：向下偏移 7dp
                Box(
                    modifier = Modifier
                        .size(70.dp)
                        .offset(y = 7.dp)
                        .background(Color.White, CircleShape)
                )

                // 头像：75×102 裁成圆形
                Image(
                    painter = painterResource(id = R.drawable.ic_ai_avatar),
                    contentDescription = "AI",
                    modifier = Modifier
                        .size(width = 75.dp, height = 102.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )

                // AI 角标：贴左上角，再偏移 (-8, -6)
                Image(
                    painter = painterResource(id = R.drawable.ic_ai_badge),
                    contentDescription = "AI 标记",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .offset(x = (-8).dp, y = (-6).dp)
                        .size(22.dp)
                )
            }
        }
    }

    /**
     * The caller's modifier sets the size. Without one, the box wraps the text plus 26dp
     * horizontal and 8dp vertical padding.
     */
    @Composable
    fun CanvasOutlineButton(
        modifier: Modifier = Modifier,
        text: String = "去授权",
        onClick: () -> Unit
    ) {
        // One colour serves both the outline and the text.
        val violet = Color(0xFF3FC5BE)
        val cornerR = 21.dp
        val strokeW = 1.dp

        // The clip uses the same 21dp radius as the drawn shapes. The click has no indication, so
        // a press shows no feedback.
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(cornerR))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { onClick() },
            contentAlignment = Alignment.TopStart
        ) {
            // `matchParentSize` keeps the canvas from influencing the box size; it is sized after
            // the text box is measured.
            Canvas(modifier = Modifier.matchParentSize()) {
                val w = size.width
                val h = size.height

                // White fill first, then the outline is drawn on top of it.
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(0f, 0f),
                    size = size,
                    cornerRadius = CornerRadius(cornerR.toPx(), cornerR.toPx())
                )
                // A stroke is centered on its path, so the rect is inset by half the width and
                // shrunk by the full width to keep the line inside the clip. If 1dp = 3px, topLeft
                // is (1.5, 1.5) and the size is (w − 3, h − 3).
                drawRoundRect(
                    color = violet,
                    topLeft = Offset(strokeW.toPx() / 2f, strokeW.toPx() / 2f),
                    size = Size(w - strokeW.toPx(), h - strokeW.toPx()),
                    cornerRadius = CornerRadius(cornerR.toPx(), cornerR.toPx()),
                    style = Stroke(width = strokeW.toPx())
                )
            }
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 26.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // Text in the outline colour at 15sp, centered by its wrapper box.
                Text(
                    text = text,
                    color = violet,
                    fontSize = 15.sp,
                )
            }
        }
    }

}
