/*
 * Composable navigation destination for account security, forwarding the controller and both view
 * models unchanged to AccountSecurityScreen.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.page.chat.ChatViewModel
import com.GarvoZa.xunhuoapp.page.profile.AccountSecurityScreen

@Composable fun AccountSecurityRoute(
    navController: NavHostController,
    authVm: AuthViewModel,
    chatVm: ChatViewModel
) {
    // The caller supplies the view models, so state is shared only with other destinations given
    // the same instances.
    AccountSecurityScreen(navController, authVm, chatVm)
}
