/*
 * Stand-in for the JPush Android client (no registry serves it): the messages that reach
 * JPushMessageReceiver, with the fields the app reads.
 */
package cn.jpush.android.api

import java.io.Serializable

class NotificationMessage(
    var notificationId: Int = 0,
    var notificationTitle: String? = null,
    var notificationContent: String? = null,
    var notificationExtras: String? = null,
    var notificationAlertType: Int = 0,
) : Serializable

class CustomMessage(
    var message: String? = null,
    var extra: String? = null,
    var contentType: String? = null,
    var platform: Byte = 0,
) : Serializable

class JPushMessage(
    var sequence: Int = 0,
    var alias: String? = null,
    var tags: Set<String>? = null,
    var errorCode: Int = 0,
) : Serializable {
    override fun toString() = "JPushMessage{sequence=$sequence, alias=$alias, tags=$tags, errorCode=$errorCode}"
}
