/*
 * Builds a share link for the selected chat messages and places it on the clipboard as plain text,
 * then confirms with a toast.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

suspend fun copyShareLink(
    vm: ChatViewModel,
    activity: Activity,
    ctx: Context,
    clipMgr: ClipboardManager
) {
    // Any failure other than cancellation, including link generation, ends in a toast and does not propagate.
    try {
        val sel = vm.selectedMessages()
        // The link width is the decor view width less dp2px of 28.
        val w = activity.window.decorView.width - dp2px(activity, 28f)
        val link = generateShareLink(activity, ctx, w, sel)
        clipMgr.setPrimaryClip(ClipData.newPlainText("share link", link))
        Toast.makeText(ctx, "已复制分享链接", Toast.LENGTH_SHORT).show()
    } catch (t: Throwable) {
        // Cancellation is rethrown so the calling coroutine still stops instead of ending in a
        // toast.
        if (t is CancellationException) throw t
        Toast.makeText(ctx, "生成分享链接失败：${t.message ?: ""}", Toast.LENGTH_SHORT).show()
    }
}
