/*
 * Receives JPush events. Custom messages, notification arrival and dismissal, and the alias, tag
 * and mobile-number results are only logged. A notification click relaunches MainActivity with the
 * notification extras attached. PushIntentHandler.handlePushIntentIfAny later reads the
 * "push.from_jpush" flag and the "push.payload" string set here.
 */
package com.GarvoZa.xunhuoapp.integrations.push

import android.content.Context
import android.content.Intent
import android.util.Log

import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.GarvoZa.xunhuoapp.MainActivity

import kotlin.text.trimIndent

/**
 * 接收极光事件；打印详细调试日志
 */
class XkJPushReceiver : JPushMessageReceiver() {

    // 透传消息（不展示通知）
    override fun onMessage(context: Context?, customMessage: CustomMessage?) {
        if (customMessage==null) return;
        Log.d("JPUSH", """
            >>> [onMessage] 透传消息
            message = ${ customMessage.message}
            extra   = ${ customMessage.extra}
            contentType = ${ customMessage.contentType}
            platform    = ${ customMessage.platform.toInt()}
            """.trimIndent())
    }

    // 通知到达
    override fun onNotifyMessageArrived(context: Context?, nm: NotificationMessage?) {
        if (nm==null) return;
        Log.d("JPUSH", """
            >>> [onNotifyMessageArrived] 通知到达
            id      = ${ nm.notificationId}
            title   = ${ nm.notificationTitle}
            content = ${ nm.notificationContent}
            extras  = ${ nm.notificationExtras}
            alertType = ${ nm.notificationAlertType}
            """.trimIndent())
    }

    // 通知被点击
    override fun onNotifyMessageOpened(context: Context?, nm: NotificationMessage?) {
        // A context is required to start the activity, and without a message there is nothing to
        // route, so either null ends the handling.
        if (nm==null || context==null) return;
        Log.d("JPUSH", """
            >>> [onNotifyMessageOpened] 通知点击
            id      = ${ nm.notificationId}
            title   = ${ nm.notificationTitle}
            content = ${ nm.notificationContent}
            extras  = ${ nm.notificationExtras}
        """.trimIndent())
        // 通知点击：回到主 Activity，稍后在 UI 层处理跳转
        val extras = nm.notificationExtras ?: "{}"
        Log.d("JPUSH", ">>> [onNotifyMessageOpened] extras=$extras")
        val intent = Intent(context, MainActivity::class.java)
        // These extra names must match the ones PushIntentHandler reads and removes.
        intent.putExtra("push.from_jpush", true)
        intent.putExtra("push.payload", extras)
        // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP removes
        // activities above an existing MainActivity instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(intent)
    }

    // 通知被清除
    override fun onNotifyMessageDismiss(context: Context?, nm: NotificationMessage?) {
        if (nm==null) return;
        Log.d("JPUSH", ">>> [onNotifyMessageDismiss] 通知清除 id=${ nm.notificationId}, title=${nm.notificationTitle};")
    }

    // 下面三个是命令回调（alias / tag / mobile）
    override fun onAliasOperatorResult(context: Context?, msg: JPushMessage?) {
        // The base implementation runs first, and only then is the result logged.
        super.onAliasOperatorResult(context, msg)
        printOp("onAliasOperatorResult", msg)
    }

    override fun onTagOperatorResult(context: Context?, msg: JPushMessage?) {
        super.onTagOperatorResult(context, msg)
        printOp("onTagOperatorResult", msg)
    }

    override fun onMobileNumberOperatorResult(context: Context?, msg: JPushMessage?) {
        super.onMobileNumberOperatorResult(context, msg)
        printOp("onMobileNumberOperatorResult", msg)
    }

    /** 通用打印 */
    private fun printOp(tag: String, msg: JPushMessage?) {
        // A null result is logged on one line; otherwise sequence, alias, tags, error code and the
        // raw object are printed.
        if (msg==null) Log.d("JPUSH", "${tag}: message=null")
        else Log.d("JPUSH", """
                  >>> [$tag]
                  sequence = ${msg.sequence}
                  alias    = ${msg.alias}
                  tags     = ${msg.tags}
                  errorCode= ${msg.errorCode}
                  raw      = $msg
                  """.trimIndent())
    }
}
