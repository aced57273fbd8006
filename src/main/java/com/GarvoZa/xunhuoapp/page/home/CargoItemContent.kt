/*
 * Draws one cargo entry in a lazy list as a card with 12dp side padding, a click callback that
 * already holds the item, and a 12dp gap after it.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.item.CargoItemCard

@Composable
fun LazyItemScope.CargoItemContent(item: CargoItem, onItemClick: (CargoItem) -> Unit) {
    Box(
        modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Keying on both the callback and the item keeps the same lambda across recompositions
        // until either one changes.
        val onClick = remember(onItemClick, item) { { onItemClick(item) } }
        CargoItemCard(item, onClick)
    }
    // The spacer is part of this item, so each entry ends with its own gap.
    Spacer(Modifier.height(12.dp))
}
