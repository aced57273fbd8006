/*
 * Renders the green-channel screen as a navigation destination, using only the navigation
 * controller given at construction.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.page.home.GreenChannelScreen

/** 绿色通道页路由处理 */
internal class GreenChannelRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The screen gets no view model or route argument, only the controller.
        GreenChannelScreen(navController)
    }
}
