/*
 * Loops over pointer events and calls keyboardManager.hideKeyboard() on each press or move, while
 * all other event types are ignored.
 */
package com.miteria.cargo.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import com.miteria.cargo.core.KeyboardManager

suspend fun AwaitPointerEventScope.hideKeyboardOnPointer(keyboardManager: KeyboardManager) {
    // The loop exits only when the enclosing coroutine is cancelled.
    while (true) {
        when (awaitPointerEvent().type) {
            PointerEventType.Press,
            PointerEventType.Move,
                -> keyboardManager.hideKeyboard()

            else -> {}
        }
    }
}
