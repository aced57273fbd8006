/*
 * Shows the truck market list for its destination. It reads the sourceType query argument from the
 * back stack entry and passes it to TruckMarketScreen as sourceTag.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.GarvoZa.xunhuoapp.home.TruckMarketScreen

// 货车市场
internal class TruckMarketRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // -1 appears only when the entry has no arguments bundle. If the bundle exists but lacks
        // sourceType, getInt returns 0.
        val sourceType = backStackEntry.arguments?.getInt("sourceType") ?: -1
        TruckMarketScreen(
            navController = navController,
            sourceTag = sourceType
        )
    }
}
