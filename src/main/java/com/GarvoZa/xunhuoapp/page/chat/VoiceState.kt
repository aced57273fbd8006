/*
 * Voice UI is idle, recording (with its timing, cancel flag and target file), or playing a file.
 */
package com.GarvoZa.xunhuoapp.page.chat

/** 语音录制 / 播放状态 */
sealed class VoiceState {
    data object Idle : VoiceState()
    data class Recording(val startMs: Long, val elapsedMs: Long, val willCancel: Boolean, val filePath: String) : VoiceState()
    data class Playing(val filePath: String) : VoiceState()
}
