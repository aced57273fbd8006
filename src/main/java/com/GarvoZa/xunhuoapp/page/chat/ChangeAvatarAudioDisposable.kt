/*
 * Releases avatar preview audio when a Compose effect ends: it stops and frees any player, then
 * clears the shared playback states.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ChangeAvatarAudioDisposable(
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val isAudioPlaying: MutableState<Boolean>,
    private val currentPlayingUrl: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        mediaPlayer.value?.apply {
            try {
                if (isPlaying) stop()
            } catch (_: Exception) {
            }
            // This has its own try, so a stop() that throws cannot skip release(), and the three
            // states below are cleared either way.
            try {
                release()
            } catch (_: Exception) {
            }
        }
        mediaPlayer.value = null
        isAudioPlaying.value = false
        currentPlayingUrl.value = null
    }
}
