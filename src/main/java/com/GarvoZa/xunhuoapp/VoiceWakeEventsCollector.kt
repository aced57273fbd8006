/*
 * Feeds each voice wake bus event to a VoiceWakeEventCollector bound to the given navigation and
 * error state.
 */
package com.GarvoZa.xunhuoapp

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.voice.VoiceWakeUiBus

internal suspend fun observeNetworkError(
    navController: NavHostController,
    globalNetErrorMsg: MutableState<String>,
    globalNetError: MutableState<Boolean>,
) {
    // Returns only when the events flow completes or the caller is cancelled.
    VoiceWakeUiBus.events.collect(VoiceWakeEventCollector(navController, globalNetErrorMsg, globalNetError))
}
