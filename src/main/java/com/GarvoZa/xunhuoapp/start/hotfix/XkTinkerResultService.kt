/*
 * Handles Tinker's final patch result without restarting the app. It logs the result's timings and
 * any throwable, then on a background IO coroutine records or discards the pending patch code and
 * deletes the downloaded raw patch file. super.onPatchResult is never called, so the parent
 * service's own result handling is bypassed, and this method returns before the coroutine
 * finishes.
 */
package com.GarvoZa.xunhuoapp.start.hotfix

import android.content.Context
import android.util.Log
import com.tencent.tinker.lib.service.DefaultTinkerResultService
import com.tencent.tinker.lib.service.PatchResult
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class XkTinkerResultService : DefaultTinkerResultService() {
    override fun onPatchResult(result: PatchResult?) {
        // A null result returns before logging or cleanup, so neither the pending code nor the raw
        // file is touched.
        if (result == null) {
            Log.w("Hotfix", "patch result is null; skip restart")
            return
        }
        // 打印补丁后端执行阶段重要耗时
        Log.e(
            "Hotfix",
            "patch result detail: success=${result.isSuccess}, type=${result.type}, " +
                "patchVersion=${result.patchVersion}, raw=${result.rawPatchFilePath}, " +
                "totalCost=${result.totalCostTime}, dexCost=${result.dexCostTime}, soCost=${result.soCostTime}, resCost=${result.resCostTime}, " +
                "emergency=${result.useEmergencyMode}, oatGenerated=${result.isOatGenerated}, dexoptTrigger=${result.dexoptTriggerTime}"
        )
        if (result.e != null) {
            Log.e("Hotfix", "patch throwable:", result.e)
        }

        val ctx = applicationContext
        // A new CoroutineScope is created for each result and tied to no lifecycle, so nothing
        // cancels this work when the service is destroyed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 仅更新"已应用补丁码"和清理pending；绝不抛异常，绝不触发重启
                if (result.isSuccess) {
                    // If applicationContext was null, the !! throws here and is only logged by the
                    // catch below; the file cleanup still runs.
                    val pending = getPendingPatchCode(ctx!!)
                    if (!pending.isNullOrBlank()) {
                        // pending was read into a local first, so clearing it next does not change
                        // the code just stored.
                        setAppliedPatchCode(ctx!!, pending)
                        clearPendingPatchCode(ctx!!)
                        Log.i("Hotfix", "patch applied success; code=$pending (no-restart)")
                    } else {
                        // 极端情况：应用成功但 pending 为空，只记录日志，不执行任何操作
                        Log.w("Hotfix", "patch success but pending is empty (no-restart)")
                    }
                } else {
                    // 失败仅清理 pending，不做任何重启
                    clearPendingPatchCode(ctx!!)
                    Log.w("Hotfix", "patch apply failed; cleared pending (no-restart)")
                }
            } catch (t: Throwable) {
                Log.e("Hotfix", "ResultService error", t)
            }
            // 清理下载的补丁文件（无论是否成功，都删除本地产物，避免占用存储）
            try {
                // Kept in its own try so a failure in the bookkeeping block above never skips
                // deleting the file; delete's return value is ignored.
                val pathStr = result.rawPatchFilePath
                if (!pathStr.isNullOrBlank()) {
                    val f = File(pathStr)
                    if (f.exists()) f.delete()
                }
            } catch (e: Throwable) {
                Log.w("Hotfix", "cleanup raw patch file failed", e)
            }
            // 明确不做任何重启操作：不调用 ApplicationLike.onReceiveUpgradePatch()，也不调用 TinkerApplicationHelper.killSelfIfNeed(ctx)
            Log.i("Hotfix", "patch result handled WITHOUT restart; will take effect on next cold start")
        }
    }
}
