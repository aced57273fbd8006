/*
 * Watches the back stack and, while the current route is "home" and microphone permission is
 * already granted, initializes the wake manager and starts its service without ever asking for
 * permission. Separately, for as long as this composable lives, it collects wake events and
 * navigates to "voice_wake" for each one, skipping events that arrive while that route is already
 * on top.
 */
package com.GarvoZa.xunhuoapp.voice

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import kotlinx.coroutines.delay

@Composable
fun VoiceWakeHost(nav: NavController) {
    val ctx = LocalContext.current
    // 1) 当前路由
    val backStackEntry by nav.currentBackStackEntryFlow.collectAsState(initial = nav.currentBackStackEntry)
    // A null entry or route becomes "", which is never in the allow set.
    val currentRoute = backStackEntry?.destination?.route.orEmpty()
    Log.i("", "当前路由"+currentRoute)

    // 2) 指定页面
    val allowRoutes = remember { setOf("home") }
    val inAllowed = currentRoute in allowRoutes

    // 3) 在指定页进入：仅已授权才 init/start；不请求权限
    LaunchedEffect(inAllowed) {
        // Reruns each time inAllowed changes; leaving home stops nothing here, because shutdown is
        // never called.
        if (inAllowed && VoiceWakeManager.hasMicPermission(ctx)) {
            VoiceWakeManager.init(ctx)
            VoiceWakeManager.startService(ctx)
        }
    }

    // 4) 跳转时不做权限申请；只收事件并导航
    var navigating by rememberSaveable { mutableStateOf(false) }
    // The flow has no replay: only wakes emitted while this collector is subscribed arrive.
    LaunchedEffect(Unit) {
        VoiceWakeManager.wakeEvents().collect {
            // Collection is sequential, so wakes that arrive during the 800 ms delay wait in the
            // manager's 8-slot buffer and are handled afterwards, where this route check drops
            // them once voice_wake is on top.
            if (nav.currentBackStackEntry?.destination?.route == "voice_wake" || navigating) return@collect
            navigating = true
            nav.navigate("voice_wake") { launchSingleTop = true }
            delay(800L)
            navigating = false
        }
    }
}
