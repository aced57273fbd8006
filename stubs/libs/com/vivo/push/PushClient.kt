/*
 * Stand-in for the vivo push SDK (com.vivo.push.*), which no registry serves and whose push
 * service can't be had: it keeps what the app sets (initialised with the privacy consent, push
 * turned on, the registration id) and hands the registration id to the app's
 * OpenClientPushMessageReceiver as the SDK does, by a broadcast. clickNotification() plays the
 * push service's part: a notification that the user taps.
 */
package com.vivo.push

import android.content.Context
import android.content.Intent
import com.vivo.push.listener.IPushQueryActionListener
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.util.VivoPushException
import java.io.Serializable
import java.util.UUID

class PushClient private constructor(private val context: Context) {
    private var config: PushConfig? = null
    private var on = false
    private var regId: String? = null

    fun initialize(config: PushConfig) {
        if (!config.agreePrivacyStatement) throw VivoPushException("privacy statement not agreed")
        this.config = config
    }

    fun turnOnPush(listener: IPushActionListener) {
        if (config == null) return listener.onStateChanged(STATE_NOT_INITIALIZED)
        on = true
        val id = regId ?: UUID.randomUUID().toString().replace("-", "").also { regId = it }
        deliver(KIND_REG_ID, id)
        listener.onStateChanged(0)
    }

    fun getRegId(listener: IPushQueryActionListener) {
        val id = regId
        if (on && id != null) listener.onSuccess(id) else listener.onFail(STATE_NOT_INITIALIZED)
    }

    /**
     * Stand-in only: the user taps a notification with [params] (the payload); it reaches the
     * app's receiver only while push is on. Returns whether it was delivered.
     */
    fun clickNotification(title: String, content: String = "", params: Map<String, String> = emptyMap()): Boolean {
        if (!on) return false
        deliver(KIND_CLICKED, UPSNotificationMessage(title, content, HashMap(params)))
        return true
    }

    private fun deliver(kind: String, payload: Serializable) {
        context.sendBroadcast(
            Intent(ACTION_RECEIVE).setPackage(context.packageName).putExtra(EXTRA_KIND, kind).putExtra(EXTRA_PAYLOAD, payload)
        )
    }

    companion object {
        const val ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE"
        internal const val EXTRA_KIND = "com.vivo.push.KIND"
        internal const val EXTRA_PAYLOAD = "com.vivo.push.PAYLOAD"
        internal const val KIND_REG_ID = "regId"
        internal const val KIND_CLICKED = "clicked"
        private const val STATE_NOT_INITIALIZED = 101
        private var instance: PushClient? = null

        fun getInstance(context: Context): PushClient =
            instance ?: PushClient(context.applicationContext).also { instance = it }
    }
}
