/*
 * Shows the home screen next to a notification permission gate, wiring the gate's two callbacks to
 * a shared completion flag and to push re-initialisation, and turning order card taps into
 * goods_detail navigation.
 */
package com.GarvoZa.xunhuoapp.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.main.permissions.NotificationUtils
import com.GarvoZa.xunhuoapp.page.home.HomeScreen
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.viewmodel.ViewModelHome

/** 主页：先经过通知权限引导，再显示首页。 */
internal class HomeRoute(
    private val notifGateDone: MutableState<Boolean>,
    private val authVm: AuthViewModel,
    private val navController: NavHostController,
    private val isVoiceMode: Boolean,
    private val homeVm: ViewModelHome,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry,
    ) {
        // The first callback sets caller-owned notifGateDone to true; the second asks authVm to
        // reinitialise push.
        NotificationUtils.NotificationPermissionGate(
            { notifGateDone.value = true },
            { authVm.reinitPush() },
        )
        // The click lambda is remembered per navController so recompositions reuse one instance; a
        // card with id 42 navigates to goods_detail/42.
        HomeScreen(
            navController,
            isVoiceMode,
            authVm,
            homeVm,
            // 点击订单卡片 -> 跳转详情页。
            remember(navController) {
                { c: CargoItem -> navController.navigate("goods_detail/${c.id}") }
            },
        )
    }
}
