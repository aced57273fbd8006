package com.GarvoZa.xunhuoapp.main

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.GarvoZa.xunhuoapp.auth.AuthState
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.page.chat.ChatViewModel
import com.miteria.cargo.viewmodel.MainViewModel
import com.miteria.cargo.viewmodel.ViewModelGoods
import com.miteria.cargo.viewmodel.ViewModelHome
import com.miteria.cargo.viewmodel.ViewModelSubscription
import com.miteria.cargo.viewmodel.ViewModelVehicle

/**
 * The app's nav graph: each route of [NavRoutes] with its Route content from this package, starting at the
 * splash. The view models that need a signed-in user are null before sign-in; their routes show
 * nothing until then (splash and login send the user on first).
 */
@Composable
internal fun AppNavHost(
    navController: NavHostController,
    authViewModel: AuthViewModel,
    authState: AuthState,
    chatViewModel: ChatViewModel?,
    mainViewModel: MainViewModel?,
    homeViewModel: ViewModelHome?,
    goodsViewModel: ViewModelGoods?,
    vehicleViewModel: ViewModelVehicle?,
    subscriptionViewModel: ViewModelSubscription?,
    modifier: Modifier = Modifier,
    voiceWakeEnabledState: MutableState<Boolean>,
    hideBubble: Boolean,
    shareTextState: MutableState<String?>,
) {
    val nav = navController
    val authVm = authViewModel
    val isVoiceMode = voiceWakeEnabledState.value
    // Kept here, above the destinations, so that the home gate and the goods lists keep their
    // state while the user moves between tabs.
    val notifGateDone = remember { mutableStateOf(false) }
    val subscribedRoutesListState = rememberLazyListState()
    val allCargoListState = rememberLazyListState()
    fun intArg(name: String, default: Int) = navArgument(name) { type = NavType.IntType; defaultValue = default }
    fun longArg(name: String, default: Long) = navArgument(name) { type = NavType.LongType; defaultValue = default }

    NavHost(navController, startDestination = NavRoutes.Splash, modifier = modifier) {
        composable(NavRoutes.Splash) { SplashRoute(nav, authVm)(this, it) }
        composable(NavRoutes.Login) { LoginRoute(nav, authVm)(this, it) }
        composable(NavRoutes.UpdateGate) { UpdateGateRoute(nav, it) }
        composable(NavRoutes.Protocol, listOf(intArg("type", 1))) { ProtocolRoute(nav)(this, it) }
        composable(NavRoutes.Chat) { chatViewModel?.let { vm -> ChatRouteNoArgs(vm, shareTextState, nav, authVm)(this, it) } }
        composable(NavRoutes.ChatWithArg) { chatViewModel?.let { vm -> ChatRoute(vm, shareTextState, nav, authVm)(this, it) } }
        composable(NavRoutes.History) { HistoryRoute(nav)(this, it) }
        composable(NavRoutes.ShareLong) { chatViewModel?.let { vm -> ShareLongImageRoute(nav, vm)(this, it) } }
        composable(NavRoutes.VoiceWake) { VoiceWakeRoute(nav)(this, it) }
        composable(NavRoutes.ChangeAvatar) { ChangeAvatarRoute(nav, authVm)(this, it) }
    }
}
