/*
 * Asks the server for a patch that matches the app's baseline version and, when one is needed,
 * downloads it and hands it to Tinker without showing any UI. applySilently calls decide and acts
 * only on NeedDownload, while decide compares the server patch code with the locally applied one.
 * The download goes to a temporary file that becomes patch.apk only after the whole body is
 * written. Every failure is logged, and applySilently never throws.
 */
package com.GarvoZa.xunhuoapp.start.hotfix

import android.content.Context
import android.util.Log
import com.tencent.tinker.lib.tinker.TinkerInstaller
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object HotfixManager {

    private const val TAG = "Hotfix"

    /**
     * It is created on first use and shared by every download, and it retries when a connection
     * fails.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build()
    }

    // —— 对外入口：一步静默热更 ——
    suspend fun applySilently(ctx: Context, api: SystemAppPatchApi) {
        try {
            when (val d = decide(ctx, api)) {
                is HotfixDecision.NeedDownload -> downloadAndApplySilently(ctx, d.vo)
                // 其它分支无需额外动作
                else -> Unit
            }
        } catch (e: CancellationException) {
            // 作用域被取消
            Log.i(TAG, "[apply] cancelled (scope ended)")
        } catch (t: Throwable) {
            // 兜底：热更异常不向外抛出
            Log.e("热更新错误信息", "[apply] outer fail", t)
        }
    }

    // —— 决策：查询补丁并与本地补丁码比对 ——
    suspend fun decide(ctx: Context, api: SystemAppPatchApi): HotfixDecision {
        val appVersion = (ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            ?: return HotfixDecision.NoPatch).split('.')
            .take(3)
            .joinToString(".")
        // Any failure while fetching or parsing is treated as having no patch instead of being
        // passed on.
        val resp = try {
            api.getPatch(appVersion)
        } catch (e: Exception) {
            Log.w(TAG, "getPatch error", e)
            return HotfixDecision.NoPatch
        }

        val vo = resp.data ?: return HotfixDecision.NoPatch
        if (vo.status != 1) return HotfixDecision.NoPatch

        val vnOk = vo.version == appVersion
        Log.w(TAG, "vnOk=$vnOk，pversion=${vo.version},bbersion=${appVersion}")
        if (!vnOk)
            return HotfixDecision.BaselineMismatch

        val localCode = getAppliedPatchCode(ctx)
        val serverCode = vo.patchCode?.takeIf { it.isNotBlank() }
        Log.w(TAG, "local=$localCode")
        Log.w(TAG, "server=$serverCode")
        val pendingCode = getPendingPatchCode(ctx)
        Log.w(TAG, "pending=$pendingCode")
        // A missing or blank server code never counts as a match, so such a patch is downloaded
        // again on every check.
        if (serverCode != null && localCode != null && serverCode == localCode)
            return HotfixDecision.AlreadyLatest
        return HotfixDecision.NeedDownload(vo)
    }

    // —— 内部：不弹框的下载+拉起安装 ——
    private suspend fun downloadAndApplySilently(ctx: Context, vo: SystemAppPatchVO) {
        val url = vo.appPatchFileUrl ?: return
        // The paths are fixed under internal storage, so each download replaces the previous patch
        // file.
        val dir = File(ctx.filesDir, "tinker").apply { if (!exists()) mkdirs() }
        val patchFile = File(dir, "patch.apk")
        val tmp = File(dir, "patch.apk.tmp")

        // 若你这里抛 CancellationException，会直接传到 applySilently 外层捕获
        val ok = downloadFile(url, tmp).also {
            Log.w(TAG, "ok=$it")
        }
        if (!ok) return

        // renameTo can fail when the target already exists, so the old patch is deleted first.
        if (patchFile.exists()) patchFile.delete()
        if (!tmp.renameTo(patchFile)) {
            Log.w(TAG, "rename tmp -> patch.apk failed")
            return
        }

        // 静默：不弹系统安装界面，交给 Tinker 处理补丁
        Log.i(TAG, "call onReceiveUpgradePatch...;")
        TinkerInstaller.onReceiveUpgradePatch(ctx, patchFile.absolutePath)
        Log.i(TAG, "onReceiveUpgradePatch called OK;")

        // The code is saved as pending only after the call to Tinker returns.
        vo.patchCode?.takeIf { it.isNotBlank() }?.let { setPendingPatchCode(ctx, it) }
    }

    /**
     * Returns true only when the response succeeded, had a body and was fully written to out. Any
     * exception, including a failed request or write, returns false.
     */
    private suspend fun downloadFile(url: String, out: File): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(url).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val body = resp.body ?: return@withContext false
                val source = body.source()
                out.outputStream().use { fos ->
                    val buf = ByteArray(8 * 1024)
                    while (true) {
                        val n = source.read(buf)
                        if (n == -1) break
                        fos.write(buf, 0, n)
                    }
                }
            }
            true
        }.getOrElse { false }
    }
}
