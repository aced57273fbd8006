/*
 * Composable navigation destination that shows ChangePhoneScreen with the navigation controller
 * and the auth view model the caller supplies.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.page.profile.ChangePhoneScreen

@Composable fun ChangePhoneRoute(
    navController: NavHostController,
    authVm: AuthViewModel
) {
    ChangePhoneScreen(navController, authVm)
}
