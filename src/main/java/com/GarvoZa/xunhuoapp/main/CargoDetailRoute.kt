/*
 * Renders the cargo detail page for one navigation entry by reading the cargoId string argument
 * from the back stack entry and handing it, with the stored navigation controller, to
 * CargoDetailScreen.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.miteria.cargo.ui.CargoDetailScreen

/**
 * 货源详情路由类
 * 负责构建货源详情页面
 */
class CargoDetailRoute(private val navController: NavHostController) {
    
    /**
     * 构建货源详情页面
     */
    @Composable
    operator fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        // A null argument bundle or a missing key both give an empty id instead of null.
        val cargoId = backStackEntry.arguments?.getString("cargoId") ?: ""
        
        CargoDetailScreen(
            navController = navController,
            cargoId = cargoId
        )
    }
}
