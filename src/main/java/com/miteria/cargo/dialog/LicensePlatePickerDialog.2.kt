package com.miteria.cargo.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miteria.cargo.theme.CargoColors

// Takes the plate text after its first two characters and spreads it over
// inputCount slots; unfilled slots stay null.
private fun buildInitialChars(currentPlate: String, inputCount: Int): List<Char?> {
    // A plate of two characters or fewer leaves every slot null. "AB123" with 5 slots gives 1, 2,
    // 3, null, null; characters past inputCount are dropped.
    val body = if (currentPlate.length > 2) currentPlate.substring(2) else ""
    val arr = MutableList<Char?>(inputCount) { null }
    val n = minOf(body.length, inputCount)
    for (i in 0 until n) arr[i] = body[i]
    return arr.toList()
}

/**
 * Keeps the leading characters in place when the slot count changes: growing from 7 to 8 slots
 * adds a null at the end, and shrinking drops characters from the end.
 */
private fun resizePlateCharsKeepPrefix(old: List<Char?>, newCount: Int): List<Char?> {
    val arr = MutableList<Char?>(newCount) { null }
    val n = minOf(old.size, newCount)
    for (i in 0 until n) arr[i] = old[i]
    return arr.toList()
}

@Composable
fun LicensePlateInputBox(
    text: String,
    placeholder: String,
    showArrow: Boolean,
    focused: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showDfHint: Boolean = false,
    showProvinceHint: Boolean = false
) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier
            .height(42.dp)
            .background(CargoColors.COLOR_FFF3F5F7, RoundedCornerShape(4.dp))
            .border(
                width = 2.dp,
                color = if (focused) CargoColors.COLOR_FF23B6B0 else Color.Transparent,
                shape = RoundedCornerShape(4.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        if (text.isNotEmpty()) {
            Text(
                text = text,
                color = CargoColors.COLOR_FF323232,
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium
            )
        } else {
            // Hints show only while text is empty; showDfHint wins over showProvinceHint, and
            // placeholder is the fallback.
            when {
                showDfHint -> {
                    Text("D/F", color = CargoColors.COLOR_FFB2B2B5, fontSize = 12.sp)
                }
                showProvinceHint -> {
                    Text("省", color = CargoColors.COLOR_FFB2B2B5, fontSize = 14.sp)
                }
                else -> {
                    Text(placeholder, color = CargoColors.COLOR_FFB2B2B5, fontSize = 14.sp)
                }
            }
        }

        if (showArrow) {
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = "下拉",
                modifier = Modifier
                    .size(16.dp)
                    .align(Alignment.CenterEnd),
                tint = if (text.isNotEmpty()) CargoColors.COLOR_FF323232 else CargoColors.COLOR_FFB2B2B5
            )
        }
    }
}
