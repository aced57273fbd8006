/*
 * Returns a pointer handler that, on each tap, clears focus and hides the software keyboard when a
 * controller is supplied.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.platform.SoftwareKeyboardController

fun tapToDismissKeyboard(
    focusMgr: FocusManager,
    keyboard: SoftwareKeyboardController?
) = PointerInputEventHandler {
    // Passing false leaves focus on a component that has captured it.
    detectTapGestures(onTap = { focusMgr.clearFocus(false); keyboard?.hide() })
}
