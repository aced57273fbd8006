/*
 * Shows a centred grey tip above the history list, or nothing: the when picks one text and returns
 * before any layout when no case applies.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 历史记录列表顶部的提示：回答生成中下拉时提示稍后再试；加载中显示“加载中…”。
 */
@Composable
internal fun HistoryTip(streaming: Boolean, visible: Boolean, loading: Boolean) {
    val text = when {
        // The streaming warning wins over loading; loading alone shows even when visible is false.
        visible && streaming -> "回答生成中，请稍后再查看更早的记录"
        loading -> "加载中…"
        else -> return
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Color(0xFF7E7E7E), fontSize = 12.sp)
    }
}
