/*
 * Settings menu: three rows navigate to the account, privacy and help routes, and a logout row
 * runs the sign-out sequence once. Logout calls AuthViewModel.logout directly. A coroutine then
 * clears local data, resets the shared ChatViewModel and navigates to splash with the back stack
 * emptied.
 */
package com.GarvoZa.xunhuoapp.page.profile

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.core.fullLogoutCleanup
import com.GarvoZa.xunhuoapp.page.chat.ChatViewModel
import kotlinx.coroutines.launch

/** 我的设置：账号与安全、隐私与权限、关于与帮助；退出登录 */
@Composable
fun SettingsScreen(nav: NavController, chatVm: ChatViewModel) {
    val context = LocalContext.current
    // This scope is tied to the composition, so the cleanup coroutine is cancelled if the screen
    // leaves composition before it finishes.
    val scope = rememberCoroutineScope()
    // The activity's AuthViewModel: its logout unbinds and stops push, as cancelling the account does.
    val authVm: AuthViewModel = viewModel(context as ComponentActivity)
    // Blocks a second tap while the cleanup runs.
    var loggingOut by remember { mutableStateOf(false) }
    // launchSingleTop stops a double tap from pushing a route twice when that route is already on
    // top.
    val open = { route: String -> nav.navigate(route) { launchSingleTop = true } }

    ProfilePage("我的设置", nav) {
        ProfileCard {
            AccountSettingRow("账号与安全", "") { open("account_security") }
            AccountSettingRow("隐私与权限", "") { open("privacy") }
            AccountSettingRow("关于与帮助", "") { open("about_help") }
        }
        Spacer(Modifier.height(24.dp))
        ProfileCard {
            Box(
                modifier = Modifier.fillMaxWidth().height(52.dp).clickable(enabled = !loggingOut) {
                    // Set first, so the next recomposition disables the clickable. Nothing here
                    // sets it back.
                    loggingOut = true
                    // Same order as cancelling the account: local data, then chat state, then
                    // splash with the whole back stack cleared.
                    authVm.logout()
                    scope.launch {
                        // fullLogoutCleanup suspends, so the chat reset and the navigation wait
                        // for it to finish.
                        fullLogoutCleanup(context)
                        chatVm.resetAllStates()
                        nav.navigate("splash") {
                            // popUpTo(0) with inclusive removes every destination, so going back
                            // from splash cannot reach a signed-in screen.
                            popUpTo(0) { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                },
                contentAlignment = Alignment.Center
            ) { Text("退出登录", color = Color(0xFFFD2D21), fontSize = 16.sp) }
        }
    }
}
