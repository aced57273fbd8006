/*
 * Draws one channel of the expanded channel panel as a lazy-grid cell. The item at index i is
 * taken as a channel name and shown by ChannelChip, marked selected when it equals selected, and
 * passed to onSelect on tap.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable

internal class AnchoredChannelsItem(
    private val items: List<Any?>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, i: Int) {
        // The cast throws if the item is not a String, so items must hold only channel names.
        val ch = (items[i] as String)
        ChannelChip(
            ch,
            ch == selected,
            { onSelect(ch) },
        )
    }
}

/** 展开频道面板里的一个频道：选中时紫底白字。 */
@Composable
internal fun ChannelChip(name: String, selected: Boolean, onClick: () -> Unit) {
    // Clip comes first so the background and click ripple keep the 6dp rounded corners.
    Text(
        name,
        Modifier.clip(RoundedCornerShape(6.dp)).background(if (selected) Color(0xFF7D6AED) else Color(0xFFF5F6FA))
            .clickable(onClick = onClick).padding(vertical = 8.dp),
        color = if (selected) Color.White else Color(0xFF333333), fontSize = 14.sp, textAlign = TextAlign.Center,
    )
}
