/*
 * Turns each emitted keyboard height into a visibility flag in the given state: a positive height
 * means visible, and zero or a negative value means hidden.
 */
package com.GarvoZa.xunhuoapp.page.chat.chatscreen

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/**
 * 首页键盘高度收集器：高度大于 0 时视为键盘可见。
 */
private class DefaultLandingKeyboardCollector(
    private val keyboardVisibleDelegate: MutableState<Boolean>
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        keyboardVisibleDelegate.value = value > 0
    }
}
