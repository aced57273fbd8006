/*
 * Composable navigation destination that reads two integer route arguments from the back stack
 * entry and opens HelpCenterDetailScreen at that index pair.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.page.profile.HelpCenterDetailScreen

@Composable fun HelpCenterDetailRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // A missing arguments bundle falls back to 0, and Bundle.getInt also returns 0 for an absent
    // key, so no arguments open entry (0, 0).
    val firstIndex = backStackEntry.arguments?.getInt("firstIndex") ?: 0
    val secondIndex = backStackEntry.arguments?.getInt("secondIndex") ?: 0

    HelpCenterDetailScreen(
        navController,
        firstIndex,
        secondIndex
    )
}
