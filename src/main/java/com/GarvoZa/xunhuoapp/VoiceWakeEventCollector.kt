/*
 * Collects voice wake UI events and maps each one to a navigation step, a wake bubble overlay
 * change, or an update of the shared network error state passed in.
 */
package com.GarvoZa.xunhuoapp

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.utils.NavScriptRouter
import com.GarvoZa.xunhuoapp.utils.safePopBackStack
import com.GarvoZa.xunhuoapp.voice.VoiceWakeOverlayState
import com.GarvoZa.xunhuoapp.voice.VoiceWakeUiBus
import kotlinx.coroutines.flow.FlowCollector

class VoiceWakeEventCollector(
    private val navController: NavHostController,
    private val globalNetErrorMsg: MutableState<String>,
    private val globalNetError: MutableState<Boolean>,
) : FlowCollector<VoiceWakeUiBus.UiEvent> {

    override suspend fun emit(event: VoiceWakeUiBus.UiEvent) {
        when (event) {
            is VoiceWakeUiBus.UiEvent.CloseWakeScreens -> {
                // Pops only when the voice wake screen is on top, so other screens are left in
                // place.
                val r = navController.currentBackStackEntry?.destination?.route.orEmpty()
                if (r == "voice_wake") navController.safePopBackStack()
            }

            is VoiceWakeUiBus.UiEvent.HideWakeBubble -> {
                VoiceWakeOverlayState.hide()
            }

            is VoiceWakeUiBus.UiEvent.ShowWakeBubble -> {
                VoiceWakeOverlayState.show()
            }

            is VoiceWakeUiBus.UiEvent.NavigateDeeplinkAndShowBubble -> {
                val r = navController.currentBackStackEntry?.destination?.route.orEmpty()
                // The wake screen is closed and the bubble shown before the script runs, so the
                // script navigates from the screen beneath it.
                if (r == "voice_wake") navController.safePopBackStack()
                VoiceWakeOverlayState.show()
                NavScriptRouter.handleScript(navController, event.script)
            }

            is VoiceWakeUiBus.UiEvent.ShowNetworkError -> {
                // Stores the message and raises the flag; nothing here clears it again.
                globalNetErrorMsg.value = event.message
                globalNetError.value = true
            }
        }
    }
}
