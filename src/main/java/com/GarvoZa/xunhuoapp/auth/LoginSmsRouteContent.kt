/*
 * Renders the SMS-login route by passing the outer and inner nav controllers and the shared
 * AuthViewModel to LoginSmsPage. The back stack entry goes unused, so this route reads no
 * arguments.
 */
package com.GarvoZa.xunhuoapp.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController

class LoginSmsRouteContent(
    private val nav: NavController,
    private val subNav: NavHostController,
    private val vm: AuthViewModel
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) { LoginSmsPage(nav, subNav, vm) }
}
