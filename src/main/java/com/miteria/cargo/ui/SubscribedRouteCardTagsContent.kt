/*
 * Emits one tag chip per string into the caller's flow row, then an edit chip that runs onClick.
 * Because this is an extension on FlowRowScope, the tags and the edit chip are siblings in the
 * same flow row and wrap together. The edit chip always comes last, and it is still shown when
 * items is empty.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.theme.CargoColors

/**
 * The edit chip's clickable passes a null indication, so a tap shows no ripple. Its interaction
 * source is remembered, so the same instance is kept across recompositions.
 */
@Composable
internal fun FlowRowScope.SubscribedRouteCardTagsContent(
    items: List<String>,
    onClick: () -> Unit
) {
    // Each string becomes its own TagItem in list order, so duplicate strings produce duplicate
    // chips.
    items.forEach { vehicle ->
        TagItem(
            text = vehicle
        )
    }
    // Edit chip placed after the tags
    Row(
        modifier = Modifier.Companion
            .height(24.dp)
            .background(
                color = CargoColors.COLOR_FFF7FAFA,
                shape = RoundedCornerShape(24.dp)
            )
            .padding(
                horizontal = 10.dp,
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Companion.CenterVertically,
    ) {
        // The icon and the label both carry the same fixed edit text.
        Image(
            painter = painterResource(R.mipmap.ic_edit),
            contentDescription = "修改",
            modifier = Modifier.Companion.size(14.dp),
        )

        Text(
            text = "修改",
            fontSize = 12.sp,
            color = CargoColors.COLOR_FF959595
        )
    }
}
