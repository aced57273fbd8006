/*
 * Draws three small dots whose opacity pulses between 0.3 and 1 and back. Each dot's 600 ms tween
 * is delayed by its index times 200 ms, so the pulse moves across the dots: the first starts at
 * once, the second at 200 ms and the third at 400 ms.
 */
package com.miteria.cargo.widget

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.miteria.cargo.theme.CargoColors

/**
 * Three dots that fade in turn while a list loads.
 */
@Composable
fun CargoLoadingIndicator(dotColor: Color = CargoColors.PRICE_COLOR, modifier: Modifier = Modifier) {
    // One transition drives all three animations so they run on the same clock.
    val transition = rememberInfiniteTransition(label = "CargoLoadingIndicator")
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(3) { index ->
            val alpha = transition.animateFloat(
                initialValue = 0.3f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(600, delayMillis = index * 200), RepeatMode.Reverse),
                label = "dot$index"
            )
            // alpha comes before background, so the fade applies to the dot's fill.
            Box(Modifier.size(8.dp).alpha(alpha.value).background(dotColor, CircleShape))
        }
    }
}
