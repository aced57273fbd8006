/* Stand-in for the vivo push SDK (no registry serves it): the messages that reach the receiver. */
package com.vivo.push.model

import java.io.Serializable

class UPSNotificationMessage(
    val title: String?,
    val content: String?,
    val params: Map<String, String>,
) : Serializable

class UnvarnishedMessage(val message: String?) : Serializable
