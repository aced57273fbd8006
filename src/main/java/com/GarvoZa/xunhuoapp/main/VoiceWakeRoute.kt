/*
 * Renders the voice-wake screen as a navigation destination, passing only the navigation
 * controller given at construction.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.voice.VoiceWakeScreen

/** 语音唤醒页路由处理 */
internal class VoiceWakeRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The screen gets no view model or route argument.
        VoiceWakeScreen(navController)
    }
}
