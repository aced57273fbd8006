/*
 * Draws a small pill-shaped count badge whose text caps at "99+", so every count from 100 upward
 * shows the same width.
 */
package com.GarvoZa.xunhuoapp.page.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 红色数字角标；超过 99 显示 "99+" */
@Composable
fun CountBadge(count: Int, modifier: Modifier = Modifier) {
    // With 8dp corners on a 16dp minimum box, a single digit renders as a circle; longer text
    // grows the pill sideways with 4dp of padding on each side.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 16.dp, minHeight = 16.dp)
            .background(Color(0xFFE7473D), RoundedCornerShape(8.dp))
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // There is no lower bound: zero or negative counts are drawn as given. TopNoticeRow only
        // shows the badge when its count is above zero.
        Text(text = if (count > 99) "99+" else "$count", color = Color.White, fontSize = 10.sp, lineHeight = 14.sp)
    }
}
