package com.miteria.cargo.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import com.miteria.cargo.core.KeyboardManager

/**
 * Hides the soft keyboard as soon as the column is pressed.
 */
internal suspend fun PressGestureScope.hideKeyboardOnPress(
    keyboardManager: KeyboardManager,
    @Suppress("UNUSED_PARAMETER") pressPosition: Offset,
) {
    // Runs on each press; the press position is ignored, so any point hides the keyboard.
    keyboardManager.hideKeyboard()
}
