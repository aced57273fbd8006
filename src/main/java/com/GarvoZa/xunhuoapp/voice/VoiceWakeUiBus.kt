/*
 * Process-wide, fire-and-forget bus that carries wake-screen UI events from any emitter to whoever
 * collects events.
 */
package com.GarvoZa.xunhuoapp.voice

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object VoiceWakeUiBus {
    interface UiEvent {
        object ShowWakeBubble : UiEvent
        object HideWakeBubble : UiEvent
        object CloseWakeScreens : UiEvent
        data class ShowNetworkError(val message: String = "网络异常，请检查网络后重试") : UiEvent
        data class NavigateDeeplinkAndShowBubble(val script: String) : UiEvent
    }

/**
 * No replay, so late collectors miss past events; the 8-slot buffer with DROP_OLDEST keeps tryEmit
 * from failing, dropping the oldest event when collectors lag, and with no collector at all an
 * event is simply lost.
 */
private val _events = MutableSharedFlow<UiEvent>(replay = 0, extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events = _events.asSharedFlow()

    fun emit(e: UiEvent) {
        _events.tryEmit(e)
    }
}
