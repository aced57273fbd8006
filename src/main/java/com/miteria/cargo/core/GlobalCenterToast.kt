/*
 * Shows the current global toast as a dark rounded bubble centred on screen, and clears it after
 * its duration. The composable observes GlobalToast.state; while it holds a value it draws the
 * message and starts a timer that later calls GlobalToast.dismiss().
 */
package com.miteria.cargo.core

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun GlobalCenterToast() {
    val toast by GlobalToast.state.collectAsState()
    // Copies the delegated value into a local so it can be smart-cast to non-null inside the if.
    val data = toast

    if (data != null) {

        // Dismiss automatically once the toast's duration has elapsed
        LaunchedEffect(data) {
            // Keyed on the data object, so a new toast restarts the timer. Showing an equal toast
            // (same message and duration) does not reset it, because StateFlow ignores equal
            // values.
            delay(data.duration)
            GlobalToast.dismiss()
        }

        AnimatedVisibility(
            visible = true,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // Fills the available area, then centres the bubble within it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentSize(Alignment.Center)
            ) {
                // Caps the bubble at 300dp, so long messages wrap.
                Box(
                    modifier = Modifier
                        .widthIn(max = 300.dp)
                        .background(
                            color = Color.Black.copy(alpha = 0.75f),
                            shape = RoundedCornerShape(8.dp)
                        )
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    Text(
                        text = data.message,
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}
