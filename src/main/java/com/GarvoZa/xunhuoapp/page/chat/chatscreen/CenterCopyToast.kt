/*
 * Shows a white rounded card centred over the screen that fades in and out with `show`, and calls
 * `onDismiss` after a one-second wait so the caller can set `show` back to false.
 */
package com.GarvoZa.xunhuoapp.page.chat.chatscreen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.GarvoZa.xunhuoapp.ui.utils.ShadowExt
import kotlinx.coroutines.delay

@Composable
fun CenterCopyToast(
    show: Boolean,
    onDismiss: () -> Unit
) {
    // zIndex 100 draws the overlay above lower-indexed siblings in the same parent, so the card is
    // not hidden behind them.
    AnimatedVisibility(
        visible = show,
        modifier = Modifier.zIndex(100f),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // Hide the toast automatically one second after it is shown
        LaunchedEffect(show) {
            // The effect restarts whenever `show` changes; this guard stops a second dismissal
            // while the fade-out runs with `show` false.
            if (show) {
                delay(1000)
                // The caller must turn `show` off here, because the effect does not run again
                // while its key stays true.
                onDismiss()
            }
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // One shape feeds both the shadow and the Surface, so the shadow outline matches the
            // card's rounded corners.
            val shape = RoundedCornerShape(8.dp)
            Surface(
                modifier = with(ShadowExt) {
                    Modifier.dropShadow(
                        Color(0xFF000000),
                        0.12f,
                        6f,
                        1f,
                        0f,
                        3f,
                        shape
                    )
                },
                shape = shape,
                color = Color.White
            ){

            }
        }
    }
}
