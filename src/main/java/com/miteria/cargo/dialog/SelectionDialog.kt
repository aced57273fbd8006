/*
 * Draws a modal bottom sheet over a dimmed full-screen layer, with a fixed title bar and a slot
 * for caller content. Taps on the dimmed layer are absorbed and close nothing, so the close icon's
 * onDismiss callback is the only exit path. The dialog keeps no visibility state of its own, so
 * the caller must stop composing it when onDismiss fires. The compact flag chooses between a sheet
 * of fixed screen fraction, whose content area stretches to fill it, and a sheet sized by its
 * content.
 */
package com.miteria.cargo.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.theme.CargoColors

/**
 * 选择弹窗容器（纯 UI 容器）
 *
 * - 底部 sheet + 顶部 56dp 标题栏（居中标题 + 右侧关闭图标）
 * - 点击关闭图标触发 [onDismiss]
 * - [compact] = false：占屏高 ~70%，用 weight(1) 让内容区占满剩余高度
 * - [compact] = true：高度随内容自适应
 */
@Composable
fun SelectionDialog(
    title: String,
    onDismiss: () -> Unit,
    compact: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The scrim's no-op clickable uses its own interaction source with indication null, so taps
    // behind the sheet are consumed with no ripple and never reach composables underneath.
    val source = remember { MutableInteractionSource() }
    Box(
        // 半透明遮罩：吞掉点击，不关闭弹窗
        modifier = Modifier
            .fillMaxSize()
            .clickable(interactionSource = source, indication = null, onClick = {})
            .background(Color.Black.copy(alpha = 0.5f)),
    ) {
        // Both branches share full width, bottom alignment and the white top-rounded background;
        // only the non-compact one adds fillMaxHeight(0.7f), so an 800dp-tall container yields a
        // 560dp sheet.
        val sheetModifier = if (compact)
            Modifier
                .fillMaxWidth()
                .align(Alignment.BottomStart)
                .background(Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
        else
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.7f)
                .align(Alignment.BottomStart)
                .background(Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))

        Column(modifier = sheetModifier) {
            // 标题行
            val closeSource = remember { MutableInteractionSource() }
            // Title and icon share one Box: contentAlignment centers the title, while the icon's
            // own align pins it to the right end inside the 16dp padding.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = title,
                    color = CargoColors.COLOR_FF323232,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Like the scrim, this icon has a dedicated interaction source and no ripple.
                Image(
                    painter = painterResource(R.mipmap.ic_select_close),
                    contentDescription = "取消",
                    modifier = Modifier
                        .size(22.dp)
                        .align(Alignment.CenterEnd)
                        .clickable(interactionSource = closeSource, indication = null, onClick = onDismiss),
                )
            }
            // 内容区
            Column(
                modifier = if (compact)
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                else
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(16.dp),
            ) {
                // With weight(1f) the content gets a bounded height: a 560dp sheet minus the 56dp
                // bar leaves 504dp, and 472dp after the vertical padding. Compact mode passes no
                // such bound.
                content()
            }
        }
    }
}
