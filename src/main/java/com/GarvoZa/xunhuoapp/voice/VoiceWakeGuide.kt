/*
 * Runs the guide as a small state machine over step, which is saved across configuration changes.
 * Each dialog shows only while step equals its number, and every exit path ends at 0.
 */
package com.GarvoZa.xunhuoapp.voice

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * 首页的语音唤醒引导（VoiceWakeUi 的三个弹层，VoiceWakePrefs 记着走过的步骤）：未确认开启过时弹出
 * “开启语音唤醒功能”；确定开启后，麦克风未授权且未申请过则引导去授权，已授权则展示一次使用说明。
 * 引导结束时、以及此后每次启动，确认开启过即打开语音模式 [enabled]（中间 Tab 进入 voice_wake，
 * VoiceWakeHost 在首页启动唤醒服务）。
 */
@Composable
fun VoiceWakeGuide(enabled: MutableState<Boolean>) {
    val ctx = LocalContext.current
    // 0 无弹层，1 开启弹窗，2 去授权引导，3 使用说明
    var step by rememberSaveable { mutableIntStateOf(if (VoiceWakePrefs.hasShownIntro(ctx)) 0 else 1) }
    // Keyed on step, so it runs on first composition and after each change. Dismissing the first
    // dialog leaves the intro unmarked, so voice mode stays off and the dialog returns on the next
    // launch.
    LaunchedEffect(step) { if (step == 0 && VoiceWakePrefs.hasShownIntro(ctx)) enabled.value = true }
    // The usage guide (step 3) is shown once. After that, a finished path goes straight to 0.
    val usageOrDone = { if (VoiceWakePrefs.hasShownUsageGuide(ctx)) 0 else 3 }
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        step = if (granted) usageOrDone() else 0
    }
    VoiceWakeUi.EnableDialog(step == 1, onConfirmEnable = {
        VoiceWakePrefs.markIntroShown(ctx)
        step = when {
            VoiceWakeManager.hasMicPermission(ctx) -> usageOrDone()
            // The mic is not granted but was already asked for once, so the guide ends without
            // prompting again.
            VoiceWakePrefs.hasAskedPermission(ctx) -> 0
            else -> 2
        }
    }, onDismiss = { step = 0 })
    // markAskedPermission runs before the system dialog opens, whatever the user then answers.
    VoiceWakeUi.IntroOverlay(step == 2, onClickGoAuth = {
        VoiceWakePrefs.markAskedPermission(ctx)
        micLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }, onDismiss = { step = 0 })
    VoiceWakeUi.UsageGuideOverlay(step == 3) {
        VoiceWakePrefs.markUsageGuideShown(ctx)
        step = 0
    }
}
