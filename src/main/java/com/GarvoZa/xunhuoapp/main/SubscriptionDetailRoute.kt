/*
 * Renders the subscription detail page: it gets a ViewModelSubscriptionDetail, sets its subscribed
 * route from the subscriptionId argument, then hands it with the navigation controller to
 * SubscriptionDetailScreen.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.miteria.cargo.ui.SubscriptionDetailScreen
import com.miteria.cargo.viewmodel.ViewModelSubscriptionDetail

/**
 * 订阅详情路由类
 * 负责构建订阅详情页面
 */
class SubscriptionDetailRoute(private val navController: NavHostController) {
    
    /**
     * 构建订阅详情页面
     */
    @Composable
    operator fun invoke(
            scope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
    ) {
        // viewModel() reuses the instance held by the current ViewModelStoreOwner across
        // recompositions.
        val detailVm = viewModel<ViewModelSubscriptionDetail>()
        // Runs again on each recomposition with the same id; a missing argument gives an empty
        // string.
        detailVm.setSubscribedRoute(backStackEntry.arguments?.getString("subscriptionId") ?: "")
        SubscriptionDetailScreen(
            navController = navController,
            viewModel = detailVm
        )
    }
}
