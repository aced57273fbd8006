/*
 * Holds process-wide overlay visibility and drag offset as StateFlows; these methods are the only
 * writers, and the state starts hidden at Offset.Zero.
 */
package com.GarvoZa.xunhuoapp.voice

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object VoiceWakeOverlayState {
    private val _visible = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = _visible

    private val _offset = MutableStateFlow(Offset.Zero)
    val offset: StateFlow<Offset> = _offset

    fun show() { _visible.value = true }
    fun hide() { _visible.value = false }
    fun updateOffset(newOffset: Offset) { _offset.value = newOffset }
}
