/*
 * Receives vivo push callbacks for the registration id, notification clicks and pass-through
 * messages, and only logs them. Unlike the JPush receiver, a click here opens no screen and passes
 * no payload to PushIntentHandler.
 */
package com.GarvoZa.xunhuoapp.integrations.push

import android.content.Context
import android.util.Log

import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

/**
 * vivo 推送接收器
 */
class XkVivoReceiver : OpenClientPushMessageReceiver() {

    override fun onReceiveRegId(context: Context?, regId: String?) {
        Log.d("VIVO_PUSH", "onReceiveRegId = $regId")
    }

    override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {
        Log.d("VIVO_PUSH", "notify clicked: ${msg?.title}")
    }

    override fun onTransmissionMessage(context: Context?, unvarnishedMessage: UnvarnishedMessage?) {
        Log.d("VIVO_PUSH", "transmission message = ${unvarnishedMessage?.message}")
    }
}
