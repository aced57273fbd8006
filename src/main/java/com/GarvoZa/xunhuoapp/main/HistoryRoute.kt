/*
 * Hosts the history screen and ties its back and item-click callbacks to navigation.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.page.chat.HistoryScreen
import com.GarvoZa.xunhuoapp.page.chat.HistoryViewModel
import com.GarvoZa.xunhuoapp.utils.safePopBackStack

/** 历史记录页路由处理 */
internal class HistoryRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so
        // recompositions reuse it.
        val vm: HistoryViewModel = viewModel()
        HistoryScreen(
            vm = vm,
            onBack = { safePopBackStack(navController) },
            onClickItem = { item ->
                navController.navigate("chat?sessionId=${item.id}") {
                    // Removing history from the stack means pressing back in chat does not return
                    // here.
                    popUpTo("history") { inclusive = true }
                    // Prevents a second copy if that chat destination is already on top.
                    launchSingleTop = true
                }
            },
        )
    }
}
