/*
 * Shows the cargo source screen for its navigation destination. The route is built once with the
 * shared view models and two LazyListState objects, so each composition reuses them instead of
 * creating new ones. Its only navigation logic turns a tapped cargo into a detail link.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.miteria.cargo.ui.GoodsScreen
import com.miteria.cargo.viewmodel.ViewModelGoods
import com.miteria.cargo.viewmodel.ViewModelSubscription

// 货源
internal class GoodsRoute(
    private val navController: NavHostController,
    private val isVoiceMode: Boolean,
    private val authVm: AuthViewModel,
    private val goodsVm: ViewModelGoods,
    private val subscriptionVm: ViewModelSubscription,
    private val subscribedRoutesListState: LazyListState,
    private val allCargoListState: LazyListState
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The top bar is shown only in voice mode. A tapped cargo becomes GoodsDetail plus "/"
        // plus its id, so id 42 gives goods_detail/42, which fills the cargoId slot of
        // GoodsDetailWithArg.
        GoodsScreen(
            navController = navController,
            showTopBar = isVoiceMode,
            authVm = authVm,
            goodsVm = goodsVm,
            subscriptionVm = subscriptionVm,
            onItemClick = { cargo ->
                navController.navigate("${NavRoutes.GoodsDetail}/${cargo.id}")
            },
            listState = subscribedRoutesListState,
            allCargoListState = allCargoListState
        )
    }
}
