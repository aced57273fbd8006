/*
 * Maps the code-login route's back stack entry to LoginCodePage, passing the outer and inner nav
 * controllers, the shared AuthViewModel and the mobile argument.
 */
package com.GarvoZa.xunhuoapp.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController

class LoginCodeRouteContent(
    private val nav: NavController,
    private val subNav: NavHostController,
    private val vm: AuthViewModel
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        // A missing arguments bundle or a missing "mobile" key becomes an empty string, so
        // LoginCodePage always receives a non-null String.
        val mobile = backStack.arguments?.getString("mobile").orEmpty()
        LoginCodePage(nav, subNav, vm, mobile)
    }
}
