/*
 * Builds the add-vehicle page: the route keeps the navigation controller and vehicle view model
 * given by its creator, and each call of invoke renders AddEditVehicleScreen with both and no
 * vehicle id.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.miteria.cargo.ui.AddEditVehicleScreen
import com.miteria.cargo.viewmodel.ViewModelVehicle

/**
 * 添加车源路由类
 * 负责构建添加车源页面
 */
class AddVehicleRoute(
    private val navController: NavHostController,
    private val vehicleVm: ViewModelVehicle
) {
    
    /**
     * 构建添加车源页面
     */
    @Composable
    operator fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        AddEditVehicleScreen(
            navController = navController,
            viewModel = vehicleVm
        )
    }
}
