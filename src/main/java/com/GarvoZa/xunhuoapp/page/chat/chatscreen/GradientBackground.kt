/*
 * Fills all available space with the bg_chat drawable as a purely decorative background. Crop
 * scaling keeps the image's aspect ratio and trims whatever overflows, so no gaps show.
 */
package com.GarvoZa.xunhuoapp.page.chat.chatscreen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.GarvoZa.xunhuoapp.R

@Composable
fun GradientBackground() {
    Image(
        painter = painterResource(R.drawable.bg_chat),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}
