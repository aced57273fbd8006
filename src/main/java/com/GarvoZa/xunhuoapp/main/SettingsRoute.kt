/*
 * Composable navigation destination that shows SettingsScreen with the navigation controller and
 * the chat view model the caller supplies.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.page.chat.ChatViewModel
import com.GarvoZa.xunhuoapp.page.profile.SettingsScreen

@Composable fun SettingsRoute(
    navController: NavHostController,
    chatVm: ChatViewModel
) {
    SettingsScreen(navController, chatVm)
}
