/*
 * Keeps a one-shot flag in private preferences: mark sets it, and consume returns it and then
 * removes it, so only the first consume after a mark returns true.
 */
package com.GarvoZa.xunhuoapp.utils

import android.content.Context

object PermissionSettingsFlag {
    private const val SP = "perm_settings_flag_sp"
    private const val KEY = "from_privacy_settings"

    fun mark(context: Context) {
        context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putBoolean(KEY, true).apply()
    }

    /** 读取后清除（一次性） */
    fun consume(context: Context): Boolean {
        val sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE)
        val v = sp.getBoolean(KEY, false)
        // The edit runs only when the flag was set, so a read with nothing stored writes nothing.
        if (v) sp.edit().remove(KEY).apply()
        return v
    }
}
