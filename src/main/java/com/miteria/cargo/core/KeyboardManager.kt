/*
 * Lets non-composable code hide the soft keyboard by keeping the focus manager and keyboard
 * controller taken from the composition.
 */
package com.miteria.cargo.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController

class KeyboardManager {

    private var focusManager: FocusManager? = null
    private var keyboardController: SoftwareKeyboardController? = null

    fun updateSource(
        focus: FocusManager?,
        controller: SoftwareKeyboardController?
    ) {
        focusManager = focus
        keyboardController = controller
    }

    /**
     * Forcing the focus clear removes focus even from a field that would otherwise keep it; both
     * steps are skipped while their source is null.
     */
    fun hideKeyboard() {
        focusManager?.clearFocus(force = true)
        keyboardController?.hide()
    }
}

@Composable
fun rememberKeyboardManager(): KeyboardManager {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    val manager = remember {
        KeyboardManager()
    }

    // Runs on every recomposition, so the remembered instance always holds the current locals
    // rather than the first ones seen.
    manager.updateSource(
        focus = focusManager,
        controller = keyboardController
    )

    return manager
}
