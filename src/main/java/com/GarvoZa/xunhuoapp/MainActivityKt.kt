/*
 * Builds a navigation controller for Compose screens with composable and dialog navigators
 * registered. It is held with remember, not a saver, so it survives recomposition but its back
 * stack is never restored.
 */
@file:JvmName("MainActivityKt")

package com.GarvoZa.xunhuoapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.DialogNavigator

@Composable
@Suppress("FunctionName")
internal fun rememberNonRestorableNavController(): NavHostController {
    val context = LocalContext.current
    // The block runs once per composition slot, so navigators are registered a single time on each
    // controller.
    return remember {
        NavHostController(context).apply {
            navigatorProvider.addNavigator(ComposeNavigator())
            navigatorProvider.addNavigator(DialogNavigator())
        }
    }
}
