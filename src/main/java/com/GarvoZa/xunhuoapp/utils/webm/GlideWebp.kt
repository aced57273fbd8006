/*
 * Shows a drawable resource in a plain ImageView embedded through AndroidView. The resource is
 * first decoded with ImageDecoder, so the frames of an animated WebP play.
 */
package com.GarvoZa.xunhuoapp.utils.webm

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Shows a drawable resource and plays it when it is an animated WebP (the platform's ImageDecoder,
 * API 28+); otherwise, or where decoding fails, the resource is shown as it is.
 */
@Composable
fun GlideWebp(resId: Int, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Fit) {
    val context = LocalContext.current
    // Decoded once per resId and reused across recompositions. Below API 28, or on any decode
    // error, the result is null and the plain resource is used.
    val decoded: Drawable? = remember(resId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) null
        else runCatching { ImageDecoder.decodeDrawable(ImageDecoder.createSource(context.resources, resId)) }.getOrNull()
    }
    // factory builds the ImageView once. update runs again when a value it reads changes,
    // resetting the scale type and image and restarting the animation.
    AndroidView(
        factory = { ImageView(it) },
        modifier = modifier,
        update = { view ->
            view.scaleType = when (contentScale) {
                // Only Crop and FillBounds have their own mapping. Every other ContentScale, Fit
                // included, falls back to FIT_CENTER.
                ContentScale.Crop -> ImageView.ScaleType.CENTER_CROP
                ContentScale.FillBounds -> ImageView.ScaleType.FIT_XY
                else -> ImageView.ScaleType.FIT_CENTER
            }
            if (decoded == null) view.setImageResource(resId) else view.setImageDrawable(decoded)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) (decoded as? AnimatedImageDrawable)?.start()
        },
    )
}
