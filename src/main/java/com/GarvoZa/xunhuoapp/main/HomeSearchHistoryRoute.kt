/*
 * Shows the full search history list and maps a tapped cargo item to its goods_detail route.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.page.home.HomeSearchHistoryScreen
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.viewmodel.MainViewModel

/** 全部搜索历史页。 */
internal class HomeSearchHistoryRoute(
    private val navController: NavHostController,
    private val goodsMainVm: MainViewModel,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry,
    ) {
        // The navigation lambda is remembered per navController, so HomeSearchHistoryScreen keeps
        // the same callback across recompositions; an item with id 7 opens goods_detail/7.
        HomeSearchHistoryScreen(
            navController,
            goodsMainVm,
            remember(navController) {
                { c: CargoItem -> navController.navigate("goods_detail/${c.id}") }
            },
        )
    }
}
