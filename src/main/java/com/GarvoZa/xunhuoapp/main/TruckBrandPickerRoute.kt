/*
 * Shows the truck brand picker for its navigation destination. It passes the NavHostController
 * given at construction straight through to TruckBrandPickerScreen.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.GarvoZa.xunhuoapp.home.TruckBrandPickerScreen

// 货车市场-品牌选择
internal class TruckBrandPickerRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        TruckBrandPickerScreen(navController)
    }
}
