package com.GarvoZa.xunhuoapp

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.voice.VoiceWakeUiBus

class VoiceWakeEventsCollector(
    private val navController: NavHostController,
    private val globalNetErrorMsg: MutableState<String>,
    private val globalNetError: MutableState<Boolean>,
) {
    /**
     * Suspends for as long as the event flow stays active. Cancel the calling coroutine to stop
     * collecting.
     */
    suspend fun start() {
        VoiceWakeUiBus.events.collect(VoiceWakeEventCollector(navController, globalNetErrorMsg, globalNetError))
    }
}
