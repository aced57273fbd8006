/*
 * Shows a full-screen black overlay that plays `url` in a Media3 `PlayerView` bound to the view
 * model's `ExoPlayer`. Playback starts on first composition and again whenever `url` changes. The
 * close button pauses the player and then calls `VideoOverlayController.hide()`.
 */
package com.GarvoZa.xunhuoapp.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.PlayerView
import com.GarvoZa.xunhuoapp.utils.video.VideoOverlayController

@Composable
fun VideoPlayerOverlay(
    url: String,
    model: VideoPlayerViewModel = viewModel()
) {
    // This first read builds the lazy player, and `viewModel()` keeps the same instance across
    // recompositions.
    val exo = model.exoPlayer
    // ✅ Ensure new url actually sets and plays
    LaunchedEffect(url) { model.ensurePlaying(url) }
    // `zIndex(1000f)` draws this box above sibling content with a lower z-index.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black).zIndex(1000f)
    ) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    player = exo
                    useController = true
                    // The buffering spinner appears only while playback is requested, not while
                    // paused.
                    setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view -> view.player = exo }
        )
        Box(
            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).size(40.dp).clip(CircleShape).background(
                Color(0x66000000)
            ),
            contentAlignment = Alignment.Center
        ) {

            // Pausing stops the audio before hiding, but the player is not released here; the view
            // model releases it in `onCleared`.
            IconButton(onClick = { exo.playWhenReady = false; VideoOverlayController.hide() }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
            }
        }
    }
}
