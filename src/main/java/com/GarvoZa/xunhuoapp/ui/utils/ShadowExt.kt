/*
 * Draws a blurred drop shadow behind content through a Modifier, with sizes given in points.
 * dropShadow turns each point value into pixels using ptToDp and the draw scope's density.
 * drawShadowExactly then turns the shape's outline into a Path and paints it with a transparent
 * Paint that carries a shadow layer. It scales the canvas so that spread enlarges or shrinks the
 * shadow.
 */
package com.GarvoZa.xunhuoapp.ui.utils

import android.graphics.Paint
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp

object ShadowExt {

    /**
     * 在**未裁剪的外层容器**上调用，blurPt / spreadPt 均为 pt（1pt = 160/72 dp）
     * shadowColor      阴影颜色，默认 #D0D3D5
     * alpha            不透明度，0~1
     * blurPt           模糊半径（pt）
     * spreadPt         扩散半径（pt），>0 向外扩张，<0 向内收缩
     * offsetXPt/YPt    偏移（pt）
     * shape            阴影形状
     */
    fun Modifier.dropShadow(
        shadowColor: Color        = Color(0xFFD0D3D5),
        alpha:       Float        = 0.50f,
        blurPt:      Float        = 12f,
        spreadPt:    Float        = 1f,
        offsetXPt:   Float        = 0f,
        offsetYPt:   Float        = 0f,
        shape:       CornerBasedShape,
    ): Modifier = drawBehind {

        /** 把 pt 转成 px，返回浮点保留精度 */
        fun Float.ptToPx() = ptToDp(this).toPx()

        // alpha replaces shadowColor's own alpha, so the default 0.5 turns the opaque grey half
        // transparent. The default 12pt blur becomes 12*160/72 ≈ 26.7dp before density is applied.
        drawShadowExactly(
            shadowColor   = shadowColor.copy(alpha = alpha),
            blur          = blurPt.ptToPx(),
            spread        = spreadPt.ptToPx(),
            dx            = offsetXPt.ptToPx(),
            dy            = offsetYPt.ptToPx(),
            shape         = shape,
        )
    }

    /* ───────── 核心绘制函数 ───────── */
    private fun DrawScope.drawShadowExactly(
        shadowColor: Color,
        blur: Float,
        spread: Float,
        dx: Float,
        dy: Float,
        shape: CornerBasedShape,
    ) {
        // 拿到 Outline
        val outline: Outline = shape.createOutline(size, layoutDirection, this)
        // 转成 Path
        val fPath = when (outline) {
            is Outline.Rectangle -> Path().apply { addRect(outline.rect) }
            is Outline.Rounded -> Path().apply { addRoundRect(outline.roundRect) }
            is Outline.Generic -> Path().apply { addPath(outline.path) }
        }

        // 1. Paint.setShadowLayer 提供散布阴影
        val paint = Paint().apply {
            isAntiAlias = true
            // The fill stays transparent, so only the shadow layer is visible and the shape itself
            // is not.
            color = android.graphics.Color.TRANSPARENT
            setShadowLayer(blur, 0f, 0f, shadowColor.toArgb())
        }
        val composePaint = androidx.compose.ui.graphics.Paint().also { it.asFrameworkPaint().set(paint) }

        // 2. 缩放以正负 spread 实现放大/缩小阴影
        val scaleX = (size.width + spread * 2) / size.width
        val scaleY = (size.height + spread * 2) / size.height

        drawContext.canvas.apply {
            save()
            // 先平移，再缩放：保证阴影大小与 offset 符合预期
            translate(dx - spread, dy - spread)
            scale(scaleX, scaleY)
            drawPath(fPath, composePaint)
            // restore undoes the translate and scale, so later drawing in this scope is not
            // affected.
            restore()
        }
    }

    /** pt 转 Dp：1pt = 1/72 英寸，1dp = 1/160 英寸 */
    private fun ptToDp(pt: Float) = Dp(pt * 160f / 72f)
}
