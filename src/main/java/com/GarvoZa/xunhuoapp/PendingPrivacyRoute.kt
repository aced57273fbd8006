/*
 * Consumes a pending request to open the privacy page once auth settles. An unauthenticated user
 * only has the flag cleared, while an authenticated user gets privacy pushed on top of home.
 */
package com.GarvoZa.xunhuoapp

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.AuthState
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal suspend fun routeAuthState(
    activity: MainActivity,
    navController: NavHostController,
    pendingOpenPrivacy: MutableState<Boolean>,
    authState: AuthState,
) {
    if (!pendingOpenPrivacy.value) return
    val state = authState
    if (state == AuthState.Loading) return
    if (state !is AuthState.Authenticated) {
        activity.pendingOpenPrivacyState.value = false
        return
    }

    // Wait until the home screen is on top before opening the privacy page
    val route = navController.currentBackStackEntry?.destination?.route.orEmpty()
    // Suspends until a back stack entry with route home is emitted. If home never appears, this
    // call stays suspended and the flag stays set.
    if (route != "home") {
        navController.currentBackStackEntryFlow
            .map { it.destination.route.orEmpty() }
            .filter { it == "home" }
            .first()
    }
    navController.navigate("privacy") {
        launchSingleTop = true
    }
    activity.pendingOpenPrivacyState.value = false
}
