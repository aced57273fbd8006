/*
 * Consumes a pending request to open home. It waits while auth is loading or a privacy request is
 * pending, navigates home if the user is authenticated, and clears the flag either way.
 */
package com.GarvoZa.xunhuoapp

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.AuthState

internal fun routeHomeState(
    navController: NavHostController,
    activity: MainActivity,
    pendingOpenHome: MutableState<Boolean>,
    pendingOpenPrivacy: MutableState<Boolean>,
    authState: AuthState,
) {
    if (!pendingOpenHome.value) return
    if (pendingOpenPrivacy.value) return
    val state = authState
    if (state == AuthState.Loading) return
    if (state is AuthState.Authenticated) {
        val route = navController.currentBackStackEntry?.destination?.route.orEmpty()
        if (route != "home") {
            navController.navigate("home") {
                // Removes splash and everything above it, so pressing back from home does not
                // return to splash.
                popUpTo("splash") { inclusive = true }
                launchSingleTop = true
            }
        }
        activity.pendingOpenHomeState.value = false
    } else {
        activity.pendingOpenHomeState.value = false
    }
}
