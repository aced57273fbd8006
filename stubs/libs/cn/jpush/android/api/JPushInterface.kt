/*
 * Stand-in for the JPush Android client (cn.jpush.android.*), which no registry serves and whose
 * push service can't be had: it keeps what the app sets (started or stopped, registration id,
 * alias) and reports alias operations to the app's JPushMessageReceiver as the SDK does, by a
 * broadcast. openNotification() plays the push service's part: a notification for this device
 * (or its alias) that the user taps.
 */
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import java.io.Serializable
import java.util.UUID

object JPushInterface {
    const val ACTION_RECEIVER_MESSAGE = "cn.jpush.android.intent.RECEIVER_MESSAGE"
    internal const val EXTRA_KIND = "cn.jpush.android.KIND"
    internal const val EXTRA_MESSAGE = "cn.jpush.android.MESSAGE"
    internal const val KIND_OPENED = "opened"
    internal const val KIND_ALIAS = "alias"

    private var started = false
    private var registrationId = ""
    private var alias: String? = null

    fun init(context: Context) {
        started = true
        if (registrationId.isEmpty()) registrationId = UUID.randomUUID().toString().replace("-", "").take(18)
    }

    fun getRegistrationID(context: Context): String = registrationId

    fun stopPush(context: Context) {
        started = false
    }

    fun setAlias(context: Context, sequence: Int, alias: String) {
        this.alias = alias
        deliver(context, KIND_ALIAS, JPushMessage(sequence = sequence, alias = alias))
    }

    fun deleteAlias(context: Context, sequence: Int) {
        alias = null
        deliver(context, KIND_ALIAS, JPushMessage(sequence = sequence))
    }

    /**
     * Stand-in only: the user taps a notification sent to [toAlias] (null: to every device) with
     * the JSON [extras]; it reaches the app's receiver only while push is started and the alias
     * matches. Returns whether it was delivered.
     */
    fun openNotification(context: Context, toAlias: String?, extras: String, title: String = "", content: String = ""): Boolean {
        if (!started || (toAlias != null && toAlias != alias)) return false
        val message = NotificationMessage(
            notificationId = (System.nanoTime() and 0xffff).toInt(),
            notificationTitle = title,
            notificationContent = content,
            notificationExtras = extras,
        )
        deliver(context, KIND_OPENED, message)
        return true
    }

    private fun deliver(context: Context, kind: String, message: Serializable) {
        val pkg = context.packageName
        context.sendBroadcast(
            Intent(ACTION_RECEIVER_MESSAGE).setPackage(pkg).addCategory(pkg)
                .putExtra(EXTRA_KIND, kind).putExtra(EXTRA_MESSAGE, message)
        )
    }
}
