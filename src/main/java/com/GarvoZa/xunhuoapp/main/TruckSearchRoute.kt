/*
 * Shows the keyword search page of the truck market. TruckSearchScreen receives, as nav, the
 * controller given when the route was built.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.GarvoZa.xunhuoapp.home.TruckSearchScreen

// 货车市场-关键词搜索
internal class TruckSearchRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        TruckSearchScreen(
            nav = navController
        )
    }
}
