/*
 * Renders the profile screen as a navigation destination with the navigation controller, the auth
 * view model and a voice-mode flag, all fixed when the route is built.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.page.profile.ProfileScreen

/** Profile 页路由处理 */
internal class ProfileRoute(
    private val navController: NavHostController,
    private val authVm: AuthViewModel,
    private val isVoiceMode: Boolean,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // isVoiceMode is read from the constructor, so a changed mode takes effect only once a new
        // route object is created.
        ProfileScreen(navController, authVm, isVoiceMode = isVoiceMode)
    }
}
