/*
 * Stand-in for the JPush Android client (no registry serves it): the receiver the app extends;
 * it hands each broadcast of JPushInterface to the callback for its kind.
 */
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        val message = intent.getSerializableExtra(JPushInterface.EXTRA_MESSAGE)
        // Only opened notifications and alias results are dispatched. This stub never calls
        // onMessage, onNotifyMessageArrived or the other callbacks, which the JPush SDK does.
        when (intent.getStringExtra(JPushInterface.EXTRA_KIND)) {
            JPushInterface.KIND_OPENED -> onNotifyMessageOpened(context, message as? NotificationMessage)
            JPushInterface.KIND_ALIAS -> onAliasOperatorResult(context, message as? JPushMessage)
        }
    }

    open fun onMessage(context: Context?, customMessage: CustomMessage?) {}
    open fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {}
    open fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {}
    open fun onNotifyMessageDismiss(context: Context?, message: NotificationMessage?) {}
    open fun onAliasOperatorResult(context: Context?, message: JPushMessage?) {}
    open fun onTagOperatorResult(context: Context?, message: JPushMessage?) {}
    open fun onMobileNumberOperatorResult(context: Context?, message: JPushMessage?) {}
}
