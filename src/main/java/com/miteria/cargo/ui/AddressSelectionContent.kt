/*
 * Lays out one row for picking a route: a departure field, a tappable swap icon and a destination
 * field. The class keeps no state of its own. It holds the two city strings, a shared enabled flag
 * and three click callbacks, so every tap is reported upward and new cities arrive only when the
 * caller rebuilds it.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.GarvoZa.xunhuoapp.R

class AddressSelectionContent(

    private val fromCity: String,
    private val onFromCityClick: () -> Unit,
    private val enabled: Boolean,
    private val onCityToggleClick: () -> Unit,
    private val toCity: String,
    private val onToCityClick: () -> Unit
) {

    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both fields take weight 1f, so after the fixed 30dp icon they split the remaining
            // width equally.
            AddressField(
                city = fromCity,
                onClick =  onFromCityClick ,
                title = "出发地",
                placeholder = "起始地",
                enabled = enabled,
                modifier = Modifier.weight(1f)
            )

            // The interaction source is remembered so the same instance survives recomposition.
            // With indication set to null, tapping the icon shows no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            Image(
                painter = painterResource(id = R.mipmap.ic_change),
                contentDescription = "切换",
                modifier = Modifier
                    .size(30.dp)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,      // ← 禁用水波纹
                        onClick = { onCityToggleClick() },

                        )
            )

            AddressField(
                city = toCity,
                onClick = onToCityClick,
                title = "目的地",
                placeholder = "目的地",
                enabled = enabled,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
