/*
 * Resets voice state to idle, then sends the trimmed transcript if non-empty.
 */
package com.GarvoZa.xunhuoapp.page.chat

internal fun ChatViewModel.finishVoiceRecordSend(result: Result<String>) {
    _voiceState.value = VoiceState.Idle
    result.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }?.let { send(it) }
}
