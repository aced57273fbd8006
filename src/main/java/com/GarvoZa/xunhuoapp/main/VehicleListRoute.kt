/*
 * Renders the vehicle list page by handing the navigation controller and vehicle view model
 * supplied at construction to VehicleListScreen, so whoever builds this route decides which
 * ViewModelVehicle instance the list works with.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.miteria.cargo.ui.VehicleListScreen
import com.miteria.cargo.viewmodel.ViewModelVehicle

/**
 * 车源管理路由类
 * 负责构建车源管理页面
 */
class VehicleListRoute(
    private val navController: NavHostController,
    private val vehicleVm: ViewModelVehicle
) {
    
    /**
     * 构建车源管理页面
     */
    @Composable
    operator fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        VehicleListScreen(
            navController = navController,
            viewModel = vehicleVm
        )
    }
}
