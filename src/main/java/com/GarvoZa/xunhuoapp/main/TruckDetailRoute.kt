/*
 * Shows the detail page for one truck. It reads the id path argument from the back stack entry and
 * passes it with the controller to TruckDetailScreen.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.GarvoZa.xunhuoapp.page.home.truckmarket.TruckDetailScreen

// 货车市场-货车详情
internal class TruckDetailRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A null arguments bundle gives 0 through the elvis, and getLong returns 0 for a missing
        // key. Either way the screen receives 0 rather than null.
        val truckId = backStackEntry.arguments?.getLong("id") ?: 0L
        TruckDetailScreen(
            navController = navController,
            truckId = truckId
        )
    }
}
