/*
 * Waits 1.5 seconds, then clears the history tip flag; cancelling beforehand leaves it visible.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun hideHistoryTipAfterDelay(
    showHistoryTip: MutableState<Boolean>,
) { delay(1500L); showHistoryTip.value = false }
