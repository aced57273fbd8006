package com.miteria.cargo.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import com.miteria.cargo.core.KeyboardManager

/**
 * Hides the soft keyboard whenever a pointer is pressed or moves.
 */
private suspend fun AwaitPointerEventScope.hideKeyboardOnPointerEvents(
    keyboardManager: KeyboardManager,
) {
    // Loops until the pointer scope is cancelled, suspending between events rather than spinning.
    while (true) {
        val event = awaitPointerEvent()
        // Release events are ignored, so lifting a finger alone hides nothing.
        if (event.type == PointerEventType.Press || event.type == PointerEventType.Move) {
            keyboardManager.hideKeyboard()
        }
    }
}
