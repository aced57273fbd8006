/*
 * Renders the environment settings screen, passing only the stored navigation controller; no
 * navigation arguments are read.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.miteria.cargo.ui.EnvironmentSettingsScreen

/**
 * 系统设置页
 */
class EnvironmentRoute(private val navController: NavHostController) {

    /**
     * Takes the animation scope and back stack entry that a navigation destination's content block
     * supplies.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        EnvironmentSettingsScreen(navController = navController)
    }
}
