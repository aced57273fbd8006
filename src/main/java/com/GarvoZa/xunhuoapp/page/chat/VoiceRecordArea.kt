/*
 * Draws the hold-to-talk area, whose look follows VoiceState: a waveform on a red or theme
 * background while recording, a grey sending label while Playing, and a prompt otherwise. Every
 * press is handled by awaitVoiceRecord. It receives pressStartY for slide-up cancelling and
 * showMicRationale so it can open the permission explanation. Confirming that dialog closes it and
 * requests RECORD_AUDIO, and a denial is only logged.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.Manifest
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.AiPermissionDialog
import com.GarvoZa.xunhuoapp.page.chat.chatscreen.WaveformBars
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme

private fun isSelectedState(state: MutableState<Boolean>): Boolean = state.value

/**
 * Toggles selection by message id, so the view model tracks selected messages by id rather than by
 * Message object.
 */
internal fun toggleMessageSelect(model: ChatViewModel, message: Message) {
    model.toggleSelect(message.id)
}

@Composable
internal fun VoiceRecordArea(
    vm: ChatViewModel,
    state: VoiceState
) {
    val context = LocalContext.current

    // 是否显示说明弹窗（跟随系统配置变更）
    val showMicRationale = rememberSaveable { mutableStateOf(false) }

    // 权限请求启动器
    val requestLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted: Boolean ->
        if (!granted) Log.e("VoiceRecord", "用户拒绝录音权限")
    }

    // 记录按下时的 Y（上滑取消）
    val pressStartY = remember { mutableStateOf<Float?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .let { base ->
                when (state) {
                    is VoiceState.Recording -> base.background(
                        if (state.willCancel) Color(0xFFF22C2C) else CommonTheme.baseColor
                    )
                    else -> base.background(Color.Transparent)
                }
            }
            .pointerInput(Unit) {
                // awaitEachGesture restarts this block after each gesture ends, so each
                // press-and-release is one awaitVoiceRecord call. Keying pointerInput on Unit
                // keeps the context and vm captured from the first composition.
                awaitEachGesture {
                    awaitVoiceRecord(context, vm, pressStartY, showMicRationale)
                }
            }
            .clickable(enabled = false) { /* 禁用点击 */ },
        contentAlignment = Alignment.Center
    ) {
        if (state is VoiceState.Recording) {
            // 录音中显示波形（放大并在屏幕内左右铺满）
            WaveformBars(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp)
                    .height(32.dp),
                active = !state.willCancel
            )
        } else {
            // 普通状态显示文字
            Text(
                text = if (state is VoiceState.Playing) "正在发送…" else "按住说话",
                modifier = Modifier.offset((-32).dp),
                color = if (state is VoiceState.Playing) Color(0xFF7E7E7E) else Color(0xFF000401),
                fontSize = if (state is VoiceState.Playing) TextUnit.Unspecified else 17.sp,
                fontWeight = if (state is VoiceState.Playing) null else FontWeight.Medium
            )
        }

        // The dialog is composed only while the flag is set; cancelling clears the flag without
        // requesting anything.
        if (isMicRationaleShown(showMicRationale)) {
            AiPermissionDialog(
                visible = true,
                featureName = "AI语音转化",
                onConfirm = {
                    launchMicPermission(requestLauncher, showMicRationale)
                },
                onCancel = { setMicRationaleShown(showMicRationale, false) }
            )
        }
    }
}

private fun isMicRationaleShown(state: MutableState<Boolean>): Boolean = state.value

private fun setMicRationaleShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }

/** 说明弹窗确认后：收起弹窗并请求录音权限 */
private fun launchMicPermission(launcher: ActivityResultLauncher<String>, state: MutableState<Boolean>) {
    setMicRationaleShown(state, false)
    // The result arrives in requestLauncher's callback, which only logs a denial; a grant triggers
    // nothing here, so recording starts on the next press.
    launcher.launch(Manifest.permission.RECORD_AUDIO)
}
