/*
 * Stores a flag in the private "perm" preferences file: markDenied sets it to true, and wasDenied
 * reads it, returning false until markDenied has been called.
 */
package com.GarvoZa.xunhuoapp.utils

import android.content.Context

object PermissionPrefs {
    private const val KEY_DENIED_NOTIFICATION = "denied_notification_permission"

    fun markDenied(context: Context) {
        context.getSharedPreferences("perm", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DENIED_NOTIFICATION, true)
            .apply()
    }

    fun wasDenied(context: Context): Boolean {
        return context.getSharedPreferences("perm", Context.MODE_PRIVATE)
            .getBoolean(KEY_DENIED_NOTIFICATION, false)
    }
}
