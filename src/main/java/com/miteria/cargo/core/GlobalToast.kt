/*
 * Holds at most one toast in a StateFlow that GlobalCenterToast observes. Each show replaces the
 * current toast, and dismiss clears it.
 */
package com.miteria.cargo.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GlobalToast {

    private val _state = MutableStateFlow<ToastData?>(null)
    val state: StateFlow<ToastData?> = _state.asStateFlow()

    fun show(message: String, duration: Long = 3000L) {
        _state.value = ToastData(message, duration)
    }

    fun dismiss() {
        _state.value = null
    }
}
