/*
 * Opens a web view destination whose address comes from the optional url argument, with the auth
 * and chat view models passed through.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.integrations.h5.WebViewScreen
import com.GarvoZa.xunhuoapp.page.chat.ChatViewModel
import java.net.URLDecoder

/** WebView 路由处理（url 参数缺省时打开 index.html） */
internal class WebViewRoute(
    private val navController: NavHostController,
    private val authVm: AuthViewModel,
    private val chatVm: ChatViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The result is null if the entry has no arguments or no url key.
        val rawUrl = backStackEntry.arguments?.getString("url")
        // URLDecoder turns "a%20b.html" into "a b.html" and also turns "+" into a space; a missing
        // argument falls back to "index.html".
        val url = rawUrl?.let { URLDecoder.decode(it, "UTF-8") } ?: "index.html"
        WebViewScreen(navController, url, authVm, chatVm)
    }
}
