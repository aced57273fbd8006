/*
 * Shows the splash screen, passing it the navigation controller and auth view model; the animation
 * scope and back stack entry are accepted but ignored.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.auth.SplashScreen

/** 启动页。 */
internal class SplashRoute(
    private val navController: NavHostController,
    private val authVm: AuthViewModel,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry,
    ) {
        SplashScreen(navController, authVm)
    }
}
