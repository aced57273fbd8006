/*
 * Keeps three one-way boolean flags for the voice wake guide in a private SharedPreferences file.
 * Each flag reads false until its mark method sets it to true, and nothing here ever clears it.
 */
package com.GarvoZa.xunhuoapp.voice

import android.content.Context
import android.content.SharedPreferences

object VoiceWakePrefs {
    private const val PREFS_NAME = "voice_wake_guide_prefs"
    private const val KEY_INTRO_SHOWN = "intro_shown"
    private const val KEY_PERMISSION_ASKED = "permission_asked"
    private const val KEY_USAGE_GUIDE_SHOWN = "usage_guide_shown"

    /**
     * Android caches instances by name within the process, so calling this on every access is
     * cheap.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun hasShownIntro(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_INTRO_SHOWN, false)

    fun markIntroShown(ctx: Context) {
        // apply writes to disk asynchronously, but the next read in this process already sees
        // true.
        sp(ctx).edit().putBoolean(KEY_INTRO_SHOWN, true).apply()
    }

    fun hasAskedPermission(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_PERMISSION_ASKED, false)

    fun markAskedPermission(ctx: Context) {
        sp(ctx).edit().putBoolean(KEY_PERMISSION_ASKED, true).apply()
    }

    fun hasShownUsageGuide(ctx: Context): Boolean =
        sp(ctx).getBoolean(KEY_USAGE_GUIDE_SHOWN, false)

    fun markUsageGuideShown(ctx: Context) {
        sp(ctx).edit().putBoolean(KEY_USAGE_GUIDE_SHOWN, true).apply()
    }
}
