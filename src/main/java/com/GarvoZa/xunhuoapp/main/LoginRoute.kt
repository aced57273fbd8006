/*
 * Renders the login screen as a navigation destination, giving it the navigation controller and
 * the auth view model supplied at construction.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.auth.LoginScreen

/** 登录页路由处理 */
internal class LoginRoute(
    private val navController: NavHostController,
    private val authVm: AuthViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The shared auth view model is passed through, so login state lands in the caller's
        // instance.
        LoginScreen(navController, authVm)
    }
}
