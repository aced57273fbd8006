/*
 * Mirrors the IME bottom inset into a boolean state: any positive inset counts as visible, and
 * zero or below counts as hidden.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class KeyboardVisibilityCollector(
    private val keyboardVisibleDelegate: MutableState<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // value = IME 底部 inset
        val nowVisible = value > 0
        keyboardVisibleDelegate.value = nowVisible
    }
}
