/*
 * Navigates to a route and, when the current page is "voice_wake", removes that page from the back
 * stack first.
 */
package com.GarvoZa.xunhuoapp.utils

import androidx.navigation.NavController

// 若当前在语音唤醒页，跳转时将其出栈
fun NavController.navigateFromWakeTo(route: String, singleTop: Boolean = true) {
    navigate(route) {
        if (currentBackStackEntry?.destination?.route == "voice_wake") {
            popUpTo("voice_wake") { inclusive = true }
        }
        launchSingleTop = singleTop
    }
}
