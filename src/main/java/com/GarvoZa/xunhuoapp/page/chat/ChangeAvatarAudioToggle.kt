package com.GarvoZa.xunhuoapp.page.chat

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

/**
 * Passes everything to toggleAudioPlaybackForUrl unchanged; playback state lives only in the three
 * holders passed in.
 */
fun changeAvatarAudioToggle(
    context: android.content.Context,
    currentPlayingUrl: MutableState<String?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    isAudioPlaying: MutableState<Boolean>,
    audioUrl: String
) {
    toggleAudioPlaybackForUrl(
        context = context,
        currentPlayingUrl = currentPlayingUrl,
        mediaPlayer = mediaPlayer,
        isAudioPlaying = isAudioPlaying,
        audioUrl = audioUrl
    )
}
