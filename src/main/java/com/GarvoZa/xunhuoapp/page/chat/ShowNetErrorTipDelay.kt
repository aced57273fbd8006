/*
 * Waits the given milliseconds, then clears the network error banner flag.
 */
package com.GarvoZa.xunhuoapp.page.chat

import kotlinx.coroutines.delay

/** 横幅自动消失 */
internal suspend fun ChatViewModel.showNetErrorTipDelay(autoMillis: Long) {
    delay(autoMillis)
    _netErrorTip.value = false
}
