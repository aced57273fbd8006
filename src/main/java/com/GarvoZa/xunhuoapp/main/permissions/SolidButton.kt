/*
 * Draws a fixed-size button: a box clipped to rounded corners, filled with the given brush, with
 * centered medium-weight text; a tap calls onClick and no press feedback is drawn.
 */
package com.GarvoZa.xunhuoapp.main.permissions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

@Composable
fun SolidButton(
    text: String,
    width: Dp,
    height: Dp,
    cornerRadius: Dp,
    background: Brush,
    textColor: Color,
    fontSize: Int,
    lineHeight: Int,
    onClick: () -> Unit
) {
    // Both interaction sources are remembered so they survive recomposition; each is paired with a
    // null indication, so pressing shows no ripple or highlight.
    val interaction = remember { MutableInteractionSource() }
    val ripple = remember { MutableInteractionSource() }
    // Clip comes before background so the brush fill takes the rounded corners; swapping them
    // would paint square corners.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(cornerRadius))
            .background(background)
            .indication(interaction, null)
            .clickable(interactionSource = ripple, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Int sizes become sp, so fontSize 16 and lineHeight 20 give 16.sp text on a 20.sp line.
        Text(
            text = text,
            color = textColor,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = lineHeight.sp,
        )
    }
}
