/*
 * Composable navigation destination that shows AboutUsScreen, passing the navigation controller
 * straight through.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.page.profile.AboutUsScreen

@Composable fun AboutUsRoute(navController: NavHostController) {
    AboutUsScreen(navController)
}
