/*
 * Renders FilterScreen with the navigation controller the route was built with and an onFilter
 * lambda whose body is empty; no navigation arguments are read.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.miteria.cargo.ui.FilterScreen

/**
 * 筛选路由类
 * 负责构建筛选页面
 */
class FilterRoute(private val navController: NavHostController) {
    
    /**
     * 构建筛选页面
     */
    @Composable
    operator fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        FilterScreen(
            navController = navController,
            onFilter = { }
        )
    }
}
