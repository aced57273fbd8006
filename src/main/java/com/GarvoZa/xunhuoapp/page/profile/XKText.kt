/*
 * Thin wrapper over Material3 Text that sets only size and color. Weight, line height and the rest
 * come from the current text style.
 */
package com.GarvoZa.xunhuoapp.page.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit

/** 关于页统一文字：只定字号与颜色 */
@Composable
internal fun XKText(text: String, fontSize: TextUnit, color: Color, modifier: Modifier = Modifier) {
    Text(text = text, modifier = modifier, fontSize = fontSize, color = color)
}
