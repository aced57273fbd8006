package com.miteria.cargo.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.theme.CargoColors

// Confirm / delete buttons row.

@Composable
fun ConfirmAndDeleteButton(
    onConfirm: () -> Unit,
    onDelete: () -> Unit
) {
    // The content is 68 + 8 + 68 = 144 dp wide, and this row's light background shows through the
    // 8 dp gap between the buttons.
    Row(
        modifier = Modifier
            .background(CargoColors.COLOR_FFF7FAFA, RoundedCornerShape(4.dp)),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Clickable comes before width and height, so its hit area still covers the whole 68 by 48
        // dp box. indication = null means a tap shows no ripple or press feedback.
        Box(
            modifier = Modifier
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onConfirm)
                .width(68.dp)
                .height(48.dp)
                .background(CargoColors.COLOR_FF23B6B0, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "确定", color = Color.White, fontSize = 14.sp)
        }
        Spacer(modifier = Modifier.width(8.dp))
        Box(
            modifier = Modifier
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDelete)
                .width(68.dp)
                .height(48.dp)
                .background(CargoColors.COLOR_FFD9DADE, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The delete button has no text, so this content description is its only label for
            // accessibility services.
            Image(
                painter = painterResource(R.mipmap.ic_license_plate_delete),
                contentDescription = "删除",
                modifier = Modifier.size(26.dp)
            )
        }
    }
}
