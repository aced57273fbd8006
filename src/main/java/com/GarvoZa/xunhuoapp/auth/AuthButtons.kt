/*
 * Draws the two pill-shaped, full-width buttons of the sign-in pages. Each is a Box clipped to a
 * corner radius of half its height and filled with one colour. It holds centred text and passes
 * taps to onClick.
 */
package com.GarvoZa.xunhuoapp.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.ui.theme.CommonTheme

/** Full-width main action of the sign-in pages: the brand colour, faded while [enabled] is false. */
@Composable
fun PrimaryButtonImage(text: String, enabled: Boolean, height: Dp, onClick: () -> Unit) {
    // Radius height / 2 makes semicircular ends, so a 44.dp button gets 22.dp corners. While
    // disabled, clickable(enabled = false) ignores taps and the brand colour drops to 40% alpha.
    // The phone pages use this until the number validates.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(if (enabled) CommonTheme.baseColor else CommonTheme.baseColor.copy(alpha = 0.4f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // White medium-weight text stays the same in both states; only the background fades.
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

/** Full-width grey secondary action (e.g. "暂不同意" in the consent dialog). */
@Composable
fun SecondaryGrayButton(text: String, height: Dp, onClick: () -> Unit) {
    // Unlike PrimaryButtonImage, this button has no disabled state and is always clickable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(Color(0xFFF2F3F5))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Grey text on a light grey fill marks it as the weaker of the two choices.
        Text(text, color = Color(0xFF7E7E7E), fontSize = 16.sp)
    }
}
