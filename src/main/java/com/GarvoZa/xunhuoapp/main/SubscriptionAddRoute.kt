/*
 * Renders the subscription add or edit page, giving AddSubscriptionScreen the caller-supplied
 * navigation controller and subscription view model, the optional subscriptionId argument, and a
 * callback that passes each message to the imported showToast helper.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.miteria.cargo.extensions.showToast
import com.miteria.cargo.ui.AddSubscriptionScreen
import com.miteria.cargo.viewmodel.ViewModelSubscription

/**
 * 添加/编辑订阅界面路由类
 * 负责构建添加/编辑订阅页面
 */
class SubscriptionAddRoute(
    private val navController: NavHostController,
    private val subscriptionVm: ViewModelSubscription
) {
    
    /**
     * 构建添加/编辑订阅界面
     */
    @Composable
    operator fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        // No empty-string default is applied here, so a missing argument reaches the screen as
        // null.
        val subscriptionId = backStackEntry.arguments?.getString("subscriptionId")
        AddSubscriptionScreen(
            navController = navController,
            viewModel = subscriptionVm,
            subscriptionId = subscriptionId,
            onShowToast = { message -> showToast(message) }
        )
    }
}
