/*
 * Stand-in for the vivo push SDK (no registry serves it): the receiver the app extends; it hands
 * each broadcast of PushClient to the callback for its kind.
 */
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.PushClient
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage

abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        val payload = intent.getSerializableExtra(PushClient.EXTRA_PAYLOAD)
        when (intent.getStringExtra(PushClient.EXTRA_KIND)) {
            PushClient.KIND_REG_ID -> onReceiveRegId(context, payload as? String)
            PushClient.KIND_CLICKED -> onNotificationMessageClicked(context, payload as? UPSNotificationMessage)
        }
    }

    open fun onReceiveRegId(context: Context?, regId: String?) {}
    open fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {}
    open fun onTransmissionMessage(context: Context?, unvarnishedMessage: UnvarnishedMessage?) {}
}
