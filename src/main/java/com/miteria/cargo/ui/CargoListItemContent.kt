/*
 * Shows the cargo item at the given position as a card, and clicking the card passes that item to
 * onItemClick.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.item.CargoItemCard

@Composable
internal fun CargoListItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<CargoItem>,
    onItemClick: (CargoItem) -> Unit
) {
    // index must be within the bounds of items.
    val item = items[index]

    CargoItemCard(
        cargo = item,
        onClick = { onItemClick(item) }
    )
}
