/*
 * Composable navigation destination that shows AboutHelpScreen, passing the navigation controller
 * straight through.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.page.profile.AboutHelpScreen

@Composable fun AboutHelpRoute(navController: NavHostController) {
    AboutHelpScreen(navController)
}
