/*
 * Renders the entry at an index as a CargoItemCard whose click passes that same item to the
 * supplied callback.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.item.CargoItemCard

class SearchResultsItemContent(private val items: List<*>, private val onItemClick: (CargoItem) -> Unit) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws unless every entry in the list is a CargoItem.
        val item = items[index] as CargoItem
        CargoItemCard(item, { onItemClick(item) })
    }
}
