/*
 * Shows a chat image in a full-screen overlay on a dimmed backdrop, where tapping the backdrop
 * calls onDismiss and taps on the image area are consumed.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil.compose.rememberAsyncImagePainter

/**
 * The caller owns visibility: this composable never hides itself and only reports backdrop taps
 * through onDismiss.
 */
@Composable
internal fun FullscreenImagePreview(
    imagePath: String,
    onDismiss: () -> Unit
) {
    // The zIndex raises the overlay only above siblings in the same parent, and 0xE6 alpha makes
    // the black about 90% opaque.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xE6000000))
            .clickable { onDismiss() }
            .zIndex(1000f),
        contentAlignment = Alignment.Center
    ) {
        // 图片背景框
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                // Swallows taps on the image area so they don't dismiss the preview
                .clickable {},
            contentAlignment = Alignment.TopStart
        ) {
            // Coil loads imagePath asynchronously, and the area stays empty until it loads because
            // no placeholder is set.
            val painter = rememberAsyncImagePainter(model = imagePath)
            // The square side equals the padded width, so Fit letterboxes a 400×200 image into a
            // 300dp square as 300×150 dp, and the clip rounds the square's corners rather than the
            // image's edges.
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Fit
            )
        }
    }
}
