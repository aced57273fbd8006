/*
 * Shows the truck calculator for its destination. It takes the truck id from the back stack
 * entry's arguments and hands it, with the controller, to TruckCalculatorScreen.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.GarvoZa.xunhuoapp.page.home.truckmarket.TruckCalculatorScreen

// 货车市场-计算器
internal class TruckCalculatorRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A null arguments bundle gives 0, and getLong also returns 0 for a missing key. So a link
        // to bare truck_calculator reaches the screen with truckId 0, never null.
        val truckId = backStackEntry.arguments?.getLong("id") ?: 0L
        TruckCalculatorScreen(
            navController = navController,
            truckId = truckId
        )
    }
}
