/*
 * Maps every route string to its Route content and feeds each one the view models and shared state
 * passed in by the caller. Each destination reads the nullable view models at composition time, so
 * when one becomes non-null the host recomposes and that route's content appears. State remembered
 * here (the notification gate flag, the two list states and the held chat view model) lives as
 * long as the host, not as long as a single destination. Route arguments that are declared get a
 * typed default through the `intArg`/`longArg` helpers.
 */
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
import com.GarvoZa.xunhuoapp.voice.VoiceWakeGuide
import com.miteria.cargo.viewmodel.MainViewModel
import com.miteria.cargo.viewmodel.ViewModelGoods
import com.miteria.cargo.viewmodel.ViewModelHome
import com.miteria.cargo.viewmodel.ViewModelSubscription
import com.miteria.cargo.viewmodel.ViewModelVehicle

/**
 * The app's nav graph, starting at the splash: each route of [NavRoutes] with its Route content
 * from this package, one `composable` each. The view models that need a signed-in user are null
 * before sign-in; their routes show nothing until then (the splash and login send the user on).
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
    // Reading `.value` here subscribes the host, so toggling voice wake recomposes the graph and
    // passes the new flag to Home, Goods and Profile.
    val isVoiceMode = voiceWakeEnabledState.value
    // Kept here, above the destinations, so that the home gate and the goods lists keep their
    // state while the user moves between tabs.
    val notifGateDone = remember { mutableStateOf(false) }
    // Two separate states keep the subscribed-routes list and the all-cargo list scrolling
    // independently of each other.
    val subscribedRoutesListState = rememberLazyListState()
    val allCargoListState = rememberLazyListState()
    // Signing out (account security, settings) clears the tokens first, which nulls chatViewModel;
    // those pages stay composed with the last one until they have reset it and left for the splash.
    val signOutChatVm = remember { mutableStateOf(chatViewModel) }.apply { if (chatViewModel != null) value = chatViewModel }.value
    // `defaultValue` makes the argument optional: a route that omits it receives the default
    // instead of failing to match.
    fun intArg(name: String, default: Int) = navArgument(name) { type = NavType.IntType; defaultValue = default }
    fun longArg(name: String, default: Long) = navArgument(name) { type = NavType.LongType; defaultValue = default }

    // Every launch enters at the splash; the splash and login decide where the user goes next.
    NavHost(navController, startDestination = NavRoutes.Splash, modifier = modifier) {
        composable(NavRoutes.Splash) { SplashRoute(nav, authVm)(this, it) }
        composable(NavRoutes.Login) { LoginRoute(nav, authVm)(this, it) }
        composable(NavRoutes.UpdateGate) { UpdateGateRoute(nav, it) }
        // Opening the protocol route without a `type` shows type 1.
        composable(NavRoutes.Protocol, listOf(intArg("type", 1))) { ProtocolRoute(nav)(this, it) }
        // Both chat routes share `shareTextState`, so shared text reaches whichever chat entry is
        // opened.
        composable(NavRoutes.Chat) { chatViewModel?.let { vm -> ChatRouteNoArgs(vm, shareTextState, nav, authVm)(this, it) } }
        composable(NavRoutes.ChatWithArg) { chatViewModel?.let { vm -> ChatRoute(vm, shareTextState, nav, authVm)(this, it) } }
        composable(NavRoutes.History) { HistoryRoute(nav)(this, it) }
        composable(NavRoutes.ShareLong) { chatViewModel?.let { vm -> ShareLongImageRoute(nav, vm)(this, it) } }
        composable(NavRoutes.VoiceWake) { VoiceWakeRoute(nav)(this, it) }
        composable(NavRoutes.ChangeAvatar) { ChangeAvatarRoute(nav, authVm)(this, it) }
        composable(NavRoutes.ProfileEdit) { ProfileEditRoute(nav) }
        composable(NavRoutes.ChangePhone) { ChangePhoneRoute(nav, authVm) }
        composable(NavRoutes.AccountSecurity) { signOutChatVm?.let { vm -> AccountSecurityRoute(nav, authVm, vm) } }
        composable(NavRoutes.Settings) { signOutChatVm?.let { vm -> SettingsRoute(nav, vm) } }
        composable(NavRoutes.Certification) { CertificationRoute(nav)(this, it) }
        composable(NavRoutes.HelpCenter) { HelpCenterRoute(nav) }
        // The path template is assembled here from the route prefix; both indices default to 0.
        composable("${NavRoutes.HelpCenterDetail}/{firstIndex}/{secondIndex}", listOf(intArg("firstIndex", 0), intArg("secondIndex", 0))) { HelpCenterDetailRoute(nav, it) }
        composable(NavRoutes.Feedback) { FeedbackRoute(nav) }
        composable(NavRoutes.AboutHelp) { AboutHelpRoute(nav) }
        composable(NavRoutes.AboutUs) { AboutUsRoute(nav) }
        composable(NavRoutes.Privacy) { PrivacyPermissionRoute(nav) }
        // Two URL shapes, a path form and a query form, lead to the same WebViewRoute, which reads
        // `url` (and `title`) from the back-stack entry.
        composable("webview/{url}") { chatViewModel?.let { vm -> WebViewRoute(nav, authVm, vm)(this, it) } }
        // AboutUsScreen opens its links as web?title=&url=
        composable("web?title={title}&url={url}") { chatViewModel?.let { vm -> WebViewRoute(nav, authVm, vm)(this, it) } }
        // GoodsScreenContent's hidden switch (five quick taps) names this route
        composable("NavRoutes.S") { EnvironmentRoute(nav)(this, it) }
        composable(NavRoutes.GoodsFilter) { FilterRoute(nav)(this, it) }
        composable(NavRoutes.GoodsDetailWithArg) { CargoDetailRoute(nav)(this, it) }
        composable(NavRoutes.GoodsSubscriptionAddWithArg) { subscriptionViewModel?.let { vm -> SubscriptionAddRoute(nav, vm)(this, it) } }
        composable(NavRoutes.GoodsSubscriptionDetailWithArg) { SubscriptionDetailRoute(nav)(this, it) }
        composable(NavRoutes.VehicleList) { vehicleViewModel?.let { vm -> VehicleListRoute(nav, vm)(this, it) } }
        composable(NavRoutes.VehicleAdd) { vehicleViewModel?.let { vm -> AddVehicleRoute(nav, vm)(this, it) } }
        composable(NavRoutes.VehicleEditWithArg) { vehicleViewModel?.let { vm -> EditVehicleRoute(nav, vm)(this, it) } }
        // Home renders only after sign-in. The wake guide composes next to it, once the gate flag
        // that HomeRoute receives has been set.
        composable(NavRoutes.Home) {
            homeViewModel?.let { vm -> HomeRoute(notifGateDone, authVm, nav, isVoiceMode, vm)(this, it) }
            // after the notification gate: the voice wake guide, which turns voice mode on
            if (homeViewModel != null && notifGateDone.value) VoiceWakeGuide(voiceWakeEnabledState)
        }
        composable(NavRoutes.HomeSearch) { mainViewModel?.let { vm -> HomeSearchHistoryRoute(nav, vm)(this, it) } }
        composable(NavRoutes.Goods) {
            // Goods needs both view models; if either is still null the destination stays empty.
            if (goodsViewModel != null && subscriptionViewModel != null) {
                GoodsRoute(nav, isVoiceMode, authVm, goodsViewModel, subscriptionViewModel, subscribedRoutesListState, allCargoListState)(this, it)
            }
        }
        composable(NavRoutes.GreenChannel) { GreenChannelRoute(nav)(this, it) }
        composable(NavRoutes.GreenSearch) { GreenChannelSearchRoute(nav)(this, it) }
        composable(NavRoutes.Profile) { ProfileRoute(nav, authVm, isVoiceMode)(this, it) }
        // A truck market opened without `sourceType` receives -1.
        composable(NavRoutes.TruckMarketWithArg, listOf(intArg("sourceType", -1))) { TruckMarketRoute(nav)(this, it) }
        // Both truck detail and the calculator declare a Long `id`, defaulting to 0 when it is
        // absent.
        composable(NavRoutes.TruckDetailWithArg, listOf(longArg("id", 0L))) { TruckDetailRoute(nav)(this, it) }
        composable(NavRoutes.TruckSearch) { TruckSearchRoute(nav)(this, it) }
        composable(NavRoutes.TruckBrandPicker) { TruckBrandPickerRoute(nav)(this, it) }
        composable(NavRoutes.TruckCalculatorRoute, listOf(longArg("id", 0L))) { TruckCalculatorRoute(nav)(this, it) }
    }
}
