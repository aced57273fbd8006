/*
 * Builds a decoration slot for the feedback text field: when the body is blank, grey hint text is
 * drawn first, then the passed inner field is always drawn on top of it.
 */
package com.GarvoZa.xunhuoapp.page.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/**
 * 反馈内容输入框的装饰 —— 正文为空时先渲染「请写下你宝贵的评价....」占位文字，再绘制输入框本身
 *
 * @param contentTextStyle 主文本基础样式
 * @param content 正文 state
 * @return 包含占位 + 输入框的 @Composable 插槽
 */
@Composable
internal fun rememberFeedbackPlaceholderContent(
    contentTextStyle: TextStyle,
    content: MutableState<String>
): @Composable (@Composable () -> Unit) -> Unit {
    val placeholderText = "请写下你宝贵的评价...."
    return { inner ->
        if (content.value.isBlank()) {
            Text(
                text = placeholderText,
                style = contentTextStyle.copy(color = Color(0xFFA8ACB1))
            )
        }
        // This call runs whether or not the hint is shown; without it the actual input field would
        // never render.
        inner()
    }
}
