/*
 * Draws a centered one-line hint under the recording UI from a VoiceState; nothing is drawn unless
 * the state is Recording, and the elapsed time picks both the text and its color.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

/**
 * 录制进行中：底部正中间的提示文字。
 * 录满 50s 后红字倒计时"Xs后自动发送"；其他时段提示"松手发送，上移取消"，
 * 平时为灰字，处于取消状态时为红字。
 */
@Composable
fun VoiceTips(
    state: VoiceState
) {
    // Any state other than Recording draws nothing, so callers can place this composable
    // unconditionally.
    if (state !is VoiceState.Recording) return
    // Clamped at zero so elapsed time past 60000 ms shows 0s, not a negative count. Example: 53400
    // ms elapsed gives 6600 ms, which integer division shows as "6s".
    val remaining = (60000L - state.elapsedMs).coerceAtLeast(0L)
    val inNotice = state.elapsedMs >= 50000L
    val text = if (inNotice) {
        "${(remaining / 1000).toInt()}s后自动发送"
    } else {
        "松手发送，上移取消"
    }
    // The countdown red is checked first, so in the last ten seconds it overrides the willCancel
    // red.
    val color = when {
        inNotice -> Color(0xFFFD2D21)
        state.willCancel -> Color(0xFFF22C2C)
        else -> Color(0xFF7E7E7E)
    }
    // The gradient runs from almost clear white at the top to solid white, so content scrolling
    // behind the hint fades out.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colorStops = arrayOf(
                        0.00f to Color.White.copy(alpha = 0.05f),
                        0.15f to Color.White.copy(alpha = 0.40f),
                        0.40f to Color.White.copy(alpha = 0.75f),
                        0.65f to Color.White.copy(alpha = 0.99f),
                        1.00f to Color.White.copy(alpha = 1.00f)
                    )
                )
            )
            .padding(top = 30.dp, bottom = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = color, fontSize = 13.sp, lineHeight = 18.sp)
    }
}
