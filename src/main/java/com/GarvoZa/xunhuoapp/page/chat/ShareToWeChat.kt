/*
 * Builds a share link for the selected messages, wraps it in share text and sends it as a
 * plain-text ACTION_SEND intent. Three routes are tried in turn: a fixed activity component in a
 * named package, then any activity in that package, then the system chooser with a toast. Any
 * other failure ends in one error toast, and cancellation still propagates.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

suspend fun shareToWeChat(vm: ChatViewModel, activity: Activity, ctx: Context) {
    try {
        val sel = vm.selectedMessages()
        val w = activity.window.decorView.width - dp2px(activity, 28f)
        val link = generateShareLink(activity, ctx, w, sel)
        val text = "分享：$link"

        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        send.component = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
        send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // An explicit component throws ActivityNotFoundException when that activity is absent,
        // which drops to the package-only intent.
        try {
            (ctx as Activity).startActivity(send)
        } catch (_: ActivityNotFoundException) {
            try {
                val sendToPackage = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                    setPackage("com.tencent.mm")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                (ctx as Activity).startActivity(sendToPackage)
            } catch (_: Throwable) {
                val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
                (ctx as Activity).startActivity(Intent.createChooser(intent, "分享至"))
                Toast.makeText(ctx, "未检测到微信，已使用系统分享", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        Toast.makeText(ctx, "生成分享链接失败：${t.message ?: ""}", Toast.LENGTH_SHORT).show()
    }
}
