/*
 * Renders the certification page by passing the stored navigation controller, under the parameter
 * name nav, to CertificationScreen; nothing is taken from the back stack entry.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.GarvoZa.xunhuoapp.page.profile.CertificationScreen

/**
 * 货主认证路由类
 * 负责构建货主认证页面
 */
class CertificationRoute(private val navController: NavHostController) {
    
    /**
     * 构建货主认证页面
     */
    @Composable
    operator fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        CertificationScreen(nav = navController)
    }
}
