package com.GarvoZa.xunhuoapp.utils

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerViewModel(app: Application): AndroidViewModel(app) {
    // lazy but persists across config changes
    private var currentUrl: String? = null
    /**
     * Built on first access and released in onCleared.
     */
    val exoPlayer: ExoPlayer by lazy { ExoPlayer.Builder(app).build() }
    fun ensurePlaying(url: String) {
        // If same URL and already set, just resume; if new URL, set & play
        if (currentUrl == url && exoPlayer.mediaItemCount > 0) { exoPlayer.playWhenReady = true; return }
        currentUrl = url
        val item = MediaItem.fromUri(url)
        exoPlayer.setMediaItem(item)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }
    override fun onCleared() { super.onCleared(); exoPlayer.release() }
}
