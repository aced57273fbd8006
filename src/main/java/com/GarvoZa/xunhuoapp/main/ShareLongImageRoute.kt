/*
 * Renders the long-image share screen as a navigation destination, passing the navigation
 * controller and the chat view model supplied at construction.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.page.chat.ChatViewModel
import com.GarvoZa.xunhuoapp.page.chat.ShareLongImageScreen

/** 分享长图页路由处理 */
internal class ShareLongImageRoute(
    private val navController: NavHostController,
    private val chatVm: ChatViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Passing the caller's chat view model lets the screen read the same chat state.
        ShareLongImageScreen(navController, chatVm)
    }
}
