/*
 * Logs three Tinker patch-reporting events at error level under the TinkerPatch tag, then hands
 * each to DefaultPatchReporter so its standard handling still runs. Each override logs before
 * calling the parent, so the line is written even if the parent call throws.
 */
package com.GarvoZa.xunhuoapp.start.hotfix

import android.content.Context
import android.content.Intent
import android.util.Log
import com.tencent.tinker.lib.reporter.DefaultPatchReporter
import java.io.File

class XkPatchReporter(context: Context) : DefaultPatchReporter(context) {
    override fun onPatchServiceStart(intent: Intent?) {
        Log.e("TinkerPatch", "onPatchServiceStart;")
        super.onPatchServiceStart(intent)
    }

    override fun onPatchPackageCheckFail(patchFile: File?, errorCode: Int) {
        // A null patchFile prints as file=null.
        Log.e("TinkerPatch", "onPatchPackageCheckFail; errorCode=$errorCode, file=${patchFile?.absolutePath};")
        super.onPatchPackageCheckFail(patchFile, errorCode)
    }

    override fun onPatchResult(patchFile: File?, success: Boolean, cost: Long) {
        Log.e("TinkerPatch", "onPatchResult; success=$success, cost=$cost, file=${patchFile?.absolutePath};")
        super.onPatchResult(patchFile, success, cost)
    }
}
