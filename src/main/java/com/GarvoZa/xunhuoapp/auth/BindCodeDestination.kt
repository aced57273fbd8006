/*
 * Wraps the bind-code page as a navigation destination whose content lambda reads the mobile
 * argument from the back stack entry and passes it to BindCodePage, along with both controllers
 * and the shared AuthViewModel.
 */
package com.GarvoZa.xunhuoapp.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController

/**
 * 绑定手机号验证码页面的导航目的地
 *
 * 手机号从导航参数 "mobile" 中读取，缺失时为空串
 */
internal class BindCodeDestination(
    private val nav: NavController,
    private val subNav: NavHostController,
    private val vm: AuthViewModel
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStack ->
        val mobile = backStack.arguments?.getString("mobile") ?: ""
        BindCodePage(nav, subNav, vm, mobile)
    }
}
