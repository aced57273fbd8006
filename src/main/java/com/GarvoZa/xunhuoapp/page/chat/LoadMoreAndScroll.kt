/*
 * Requests older history, waits for the message count to grow, then scrolls to the index equal to
 * the number of messages added.
 */
package com.GarvoZa.xunhuoapp.page.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

internal suspend fun loadMoreAndScroll(
    vm: ChatViewModel,
    listState: LazyListState,
    messages: State<List<Message>>,
) {
    val old = messages.value.size
    vm.loadMoreHistory()
    // Wait until the older messages have been added to the list.
    snapshotFlow { messages.value.size }
        .filter { it > old }
        .first()
    // For example, growing from 20 to 35 messages scrolls to item 15.
    val newIdx = messages.value.size - old
    listState.scrollToItem(newIdx)
}
