/*
 * Exposes a composable content lambda for a navigation graph that ignores the back stack entry and
 * renders BindPhonePage with the outer controller, the nested controller and the shared
 * AuthViewModel.
 */
package com.GarvoZa.xunhuoapp.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController

/**
 * 绑定手机号页面的导航目的地
 */
internal class BindPhoneDestination(
    private val nav: NavController,
    private val subNav: NavHostController,
    private val vm: AuthViewModel
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        BindPhonePage(nav, subNav, vm)
    }
}
