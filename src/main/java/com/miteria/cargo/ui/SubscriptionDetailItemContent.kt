/*
 * Draws one lazy-list row for a given index: it takes the cargo item at that index and shows it as
 * a card whose click opens that item's detail screen.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.item.CargoItemCard

internal class SubscriptionDetailItemContent(
    private val items: List<CargoItem>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        CargoItemCard(
            item,
            { navController.navigate("goods_detail/${item.id}") },
        )
    }
}
