/*
 * Renders the protocol screen for the type selected by the navigation argument.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.GarvoZa.xunhuoapp.auth.ProtocolScreen

class ProtocolRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        // The type argument is read as an Int; when the back stack entry has no arguments bundle
        // at all, type 1 is used.
        val type = backStackEntry.arguments?.getInt("type") ?: 1
        ProtocolScreen(nav = navController, type = type)
    }
}
