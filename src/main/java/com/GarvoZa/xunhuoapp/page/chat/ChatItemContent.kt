/*
 * Renders one chat row: it takes the message at index and hands it to ChatMessageItem with
 * callbacks that raise the copied flag or store a preview URL.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.ChatItemContent(
    items: List<Message>,
    index: Int,
    vm: ChatViewModel,
    showCopiedState: MutableState<Boolean>,
    previewUrlState: MutableState<String?>,
) {
    val m = items[index]
    ChatMessageItem(
        m,
        vm,
        { showCopiedState.value = true },
        { previewUrlState.value = it },
    )
}
