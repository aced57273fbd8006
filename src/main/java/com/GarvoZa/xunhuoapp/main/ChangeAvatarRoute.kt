/*
 * Renders the avatar-change screen as a navigation destination, handing it the navigation
 * controller and the auth view model supplied when the route was built.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.page.chat.ChangeAvatarScreen

/** 修改头像页路由处理 */
internal class ChangeAvatarRoute(
    private val navController: NavHostController,
    private val authVm: AuthViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The auth view model is passed in rather than created here, so the screen shares the
        // caller's instance.
        ChangeAvatarScreen(navController, authVm)
    }
}
