package com.GarvoZa.xunhuoapp

import android.util.Log
import com.tencent.tinker.loader.shareutil.SharePatchInfo
import java.io.File

class TinkerStatusLogger(
    private val patchInfo: SharePatchInfo?,
    private val activity: MainActivity,
    private val loaded: Boolean,
) {
    fun start() {
        // A missing patch info logs "null" for both versions instead of failing.
        val oldV = patchInfo?.oldVersion ?: "null"
        val newV = patchInfo?.newVersion ?: "null"
        val dir = File(activity.application.filesDir, "tinker").absolutePath
        Log.wtf("TinkerCheck", "loaded=$loaded, old=$oldV, new=$newV, dir=$dir")
    }
}
