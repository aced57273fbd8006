/*
 * Logs Tinker's load status, the old and new patch versions and the patch directory at WTF level.
 */
package com.GarvoZa.xunhuoapp

import android.util.Log
import com.tencent.tinker.loader.shareutil.SharePatchInfo
import java.io.File

internal fun applyTinkerPatch(
    patchInfo: SharePatchInfo?,
    activity: MainActivity,
    loaded: Boolean,
) {
    // Missing patch info is printed as the text null.
    val oldV = patchInfo?.oldVersion ?: "null"
    val newV = patchInfo?.newVersion ?: "null"
    val dir = File(activity.application.filesDir, "tinker").absolutePath
    Log.wtf("TinkerCheck", "loaded=$loaded, old=$oldV, new=$newV, dir=$dir")
}
