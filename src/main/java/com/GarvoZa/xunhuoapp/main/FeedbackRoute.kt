/*
 * Composable navigation destination that shows FeedbackScreen, passing the navigation controller
 * straight through.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.page.profile.FeedbackScreen

@Composable fun FeedbackRoute(navController: NavHostController) {
    FeedbackScreen(navController)
}
