/*
 * Places a tappable 消息 label at the right end of a full-width row, and appends a spacer and
 * CountBadge only when unreadCount is positive.
 */
package com.GarvoZa.xunhuoapp.page.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 页面顶部右侧的「消息」入口，有未读时带数字角标 */
@Composable
fun TopNoticeRow(unreadCount: Int, onClickNotice: () -> Unit) {
    // The outer row spans the width and pushes its content to the end. The inner row is the only
    // click target, so taps on the empty left part do nothing.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        Row(modifier = Modifier.clickable(onClick = onClickNotice), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "消息", color = Color(0xFF000401), fontSize = 14.sp)
            // Zero or negative counts show neither the spacer nor the badge.
            if (unreadCount > 0) {
                Spacer(Modifier.width(4.dp))
                CountBadge(count = unreadCount)
            }
        }
    }
}
