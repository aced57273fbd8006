/*
 * Renders the vehicle edit page: the vehicleId argument is pulled from the back stack entry and
 * given, with the caller-supplied navigation controller and vehicle view model, to the same
 * AddEditVehicleScreen the add route uses.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.miteria.cargo.ui.AddEditVehicleScreen
import com.miteria.cargo.viewmodel.ViewModelVehicle

/**
 * 编辑车源路由类
 * 负责构建编辑车源页面
 */
class EditVehicleRoute(
    private val navController: NavHostController,
    private val vehicleVm: ViewModelVehicle
) {
    
    /**
     * 构建编辑车源页面
     */
    @Composable
    operator fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        // A missing arguments bundle or key gives an empty id rather than null.
        val vehicleId = backStackEntry.arguments?.getString("vehicleId") ?: ""
        AddEditVehicleScreen(
            navController = navController,
            viewModel = vehicleVm,
            vehicleId = vehicleId
        )
    }
}
