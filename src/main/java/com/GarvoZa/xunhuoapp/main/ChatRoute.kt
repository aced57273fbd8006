/*
 * Shows the chat screen for a route carrying an optional sessionId, after first consuming any
 * pending share text from caller-owned shareTextState by handing it to chatVm and moving to
 * share_long.
 */
package com.GarvoZa.xunhuoapp.main

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.page.chat.ChatScreen
import com.GarvoZa.xunhuoapp.page.chat.ChatViewModel

/** 聊天列表。支持 sessionId 参数直接打开指定会话。 */
internal class ChatRoute(
    private val chatVm: ChatViewModel,
    private val shareTextState: MutableState<String?>,
    private val navController: NavHostController,
    private val authVm: AuthViewModel,
) {

    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        Log.i("走到了chat带参", "")
        val sharePayload = remember { shareTextState }
        // 有待分享的文本时转入长文分享页
        LaunchedEffect(sharePayload.value) {
            val text = sharePayload.value
            if (text.isNullOrBlank()) return@LaunchedEffect
            chatVm.startShareLongWithPlainText(text)
            // Clearing the shared state consumes the text, so it is not shared again when this
            // route recomposes or is revisited; the keyed effect then reruns with null and exits
            // early.
            shareTextState.value = null
            navController.navigate("share_long") { launchSingleTop = true }
        }
        // Missing arguments or a missing key yield null, which ChatScreen receives unchanged.
        val rawSessionId = backStackEntry.arguments?.getString("sessionId")
        ChatScreen(navController, rawSessionId, chatVm, authVm)
    }
}
