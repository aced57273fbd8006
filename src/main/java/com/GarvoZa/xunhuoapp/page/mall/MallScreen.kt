package com.GarvoZa.xunhuoapp.page.mall

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.viewmodel.ViewModelHome

/**
 * onItemClick defaults to a no-op, so callers may omit it.
 */
@Composable
fun HomeScreen(
    nav: NavController,
    enabled: Boolean,
    authVm: AuthViewModel,
    homeViewModel: ViewModelHome,
    onItemClick: (CargoItem) -> Unit = {}
) {

}
