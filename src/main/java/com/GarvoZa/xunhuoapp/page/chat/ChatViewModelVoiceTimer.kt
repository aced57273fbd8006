package com.GarvoZa.xunhuoapp.page.chat

import kotlinx.coroutines.delay

// Updates the recording duration every 100 ms and stops the recording once it reaches 59 s.
internal suspend fun ChatViewModel.voiceRecordTimer(startTime: Long) {
    while (true) {
        delay(100L)
        val elapsed = System.currentTimeMillis() - startTime
        val current = _voiceState.value
        // Stops once the recording ends elsewhere, so a finished or cancelled state is never
        // overwritten.
        if (current !is VoiceState.Recording) break
        _voiceState.value = current.copy(elapsedMs = elapsed)
        if (elapsed >= 59_000) {
            finishVoiceRecord()
            break
        }
    }
}
