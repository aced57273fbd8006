/*
 * App-wide event bus for toasts: toast() emits into a shared flow that UI collectors observe.
 */
package com.GarvoZa.xunhuoapp.api

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** 全 App 统一的轻量事件总线 */
object GlobalUiBus {

    sealed class UiEvent {
        data class ShowToast(val message: String) : UiEvent()
    }

    /**
     * There is no replay, so events emitted while nothing collects are lost; once 64 events are
     * buffered for slow collectors, tryEmit returns false.
     */
    private val _events = MutableSharedFlow<UiEvent>(
        replay = 0,
        extraBufferCapacity = 64
    )
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()

    fun toast(message: String) {
        // 不阻塞调用方
        _events.tryEmit(UiEvent.ShowToast(message))
    }
}
