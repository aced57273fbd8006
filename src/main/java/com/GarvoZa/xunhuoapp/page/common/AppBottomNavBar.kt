/*
 * Wraps BottomNavBar for the app's five tabs. A tapped index becomes a BottomTab. The home, goods,
 * center and profile tabs navigate with launchSingleTop, and the mall tab opens a WeChat mini
 * program instead. Tapping the tab already shown calls onReselect only when AppContainer reports a
 * double click.
 */
package com.GarvoZa.xunhuoapp.page.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController

import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.wechat.WeChatMiniProgramLauncher
import com.miteria.cargo.core.AppContainer

/**
 * App 底部 Tab 栏封装。
 * onReselect：点击「当前已停留的 Tab」且 AppContainer 判定为双击时的回调。
 */
@Composable
fun AppBottomNavBar(
    nav: NavController,
    currentTab: BottomTab,
    voiceWakeEnabled: Boolean,
    mallPath: String,
    authVm: AuthViewModel,
    onReselect: () -> Unit = {}
) {
    val context = LocalContext.current
    // A null or blank avatar URL becomes null, so BottomNavBar gets either a usable string or
    // nothing.
    val aiImageUrl = authVm.aiImageVo.collectAsState().value?.mediumAvatar?.takeIf { !it.isNullOrBlank() }

    // The handler is rebuilt only when one of these keys changes; authVm is not a key because the
    // lambda never reads it.
    val onSelect = remember(currentTab, onReselect, nav, voiceWakeEnabled, context, mallPath) {
        { index: Int ->
            val tab = BottomTab.fromIndex(index)
            // This runs on every tap, before the tabs are compared, so it is called even when a
            // different tab is picked.
            val doubleClicked = AppContainer.isDoubleClicked()
            if (tab == currentTab) {
                if (doubleClicked) {
                    onReselect()
                }
            } else {
                when (tab) {
                    BottomTab.HOME -> {
                        nav.navigate("home") { launchSingleTop = true }
                    }
                    BottomTab.GOODS -> {
                        nav.navigate("goods") { launchSingleTop = true }
                    }
                    BottomTab.CENTER -> {
                        // With voice wake on, the center tab opens the voice wake route with
                        // fromChat=false; otherwise it goes straight to chat.
                        if (voiceWakeEnabled) {
                            nav.navigate("voice_wake?fromChat=false") { launchSingleTop = true }
                        } else {
                            nav.navigate("chat") { launchSingleTop = true }
                        }
                    }
                    BottomTab.MALL -> {
                        // No route is pushed here, so the NavController back stack stays as it
                        // was.
                        WeChatMiniProgramLauncher.openMallMiniProgram(context, mallPath)
                    }
                    BottomTab.PROFILE -> {
                        nav.navigate("profile") { launchSingleTop = true }
                    }
                }
            }
        }
    }

    // selectedTab passes the enum index, the same number fromIndex maps back inside onSelect.
    BottomNavBar(
        selectedTab = currentTab.index,
        showRemix = voiceWakeEnabled,
        onTabSelected = onSelect,
        avatarUrl = aiImageUrl
    )
}
