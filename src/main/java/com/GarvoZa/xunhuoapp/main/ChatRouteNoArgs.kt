/*
 * Same share-text handling as the sessionId chat route, but it always opens ChatScreen without a
 * session id.
 */
package com.GarvoZa.xunhuoapp.main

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

/** 聊天列表 · 无 sessionId。 */
internal class ChatRouteNoArgs(
    private val chatVm: ChatViewModel,
    private val shareTextState: MutableState<String?>,
    private val navController: NavHostController,
    private val authVm: AuthViewModel,
) {

    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry,
    ) {
        val sharePayload = remember { shareTextState }
        // 有待分享的文本时转入长文分享页
        LaunchedEffect(sharePayload.value) {
            val text = sharePayload.value
            // Null, empty or whitespace-only text does nothing, including on the rerun triggered
            // after the state is reset to null.
            if (text.isNullOrBlank()) return@LaunchedEffect
            chatVm.startShareLongWithPlainText(text)
            shareTextState.value = null
            // launchSingleTop keeps a second share_long entry from stacking when one is already on
            // top of the back stack.
            navController.navigate("share_long") { launchSingleTop = true }
        }
        // Passes null where the sessionId route passes its argument.
        ChatScreen(navController, null, chatVm, authVm)
    }
}
