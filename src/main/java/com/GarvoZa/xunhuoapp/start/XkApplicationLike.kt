/*
 * Tinker application delegate that installs hot-patching when the base context is attached, after
 * routing Tinker's logging to Android Log. It then logs the patch load result twice, once from the
 * result intent and once from the Tinker instance. onCreate sets up app-wide singletons, starts
 * filter-criteria loading and applies the pull-to-refresh theme. onTerminate cancels the shared
 * coroutine scope and releases the region and map services.
 */
package com.GarvoZa.xunhuoapp.start

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import com.GarvoZa.xunhuoapp.start.hotfix.XkPatchReporter
import com.GarvoZa.xunhuoapp.start.hotfix.XkTinkerResultService
import com.miteria.cargo.core.AppContainer
import com.miteria.cargo.core.ServiceLocator
import com.miteria.cargo.repository.RegionRepository
import com.miteria.cargo.service.AmapService
import com.king.ultraswiperefresh.NestedScrollMode
import com.king.ultraswiperefresh.theme.UltraSwipeRefreshConfig
import com.king.ultraswiperefresh.theme.UltraSwipeRefreshTheme
import com.tencent.tinker.entry.DefaultApplicationLike
import com.tencent.tinker.lib.listener.DefaultPatchListener
import com.tencent.tinker.lib.patch.UpgradePatch
import com.tencent.tinker.lib.reporter.DefaultLoadReporter
import com.tencent.tinker.lib.tinker.Tinker
import com.tencent.tinker.lib.tinker.TinkerInstaller
import com.tencent.tinker.loader.shareutil.ShareIntentUtil
import com.tencent.tinker.loader.shareutil.ShareTinkerLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class XkApplicationLike (
    application: Application,
    tinkerFlags: Int,
    tinkerLoadVerifyFlag: Boolean,
    applicationStartElapsedTime: Long,
    applicationStartMillisTime: Long,
    tinkerResultIntent: Intent
) : DefaultApplicationLike(
    application,
    tinkerFlags,
    tinkerLoadVerifyFlag,
    applicationStartElapsedTime,
    applicationStartMillisTime,
    tinkerResultIntent
) 
{
    /**
     * The constructor parameters are not properties, so they are copied here for use in onCreate,
     * onTerminate and the Tinker checks.
     */
    private val app = application
    /**
     * Carries the loader's return code and any patch exception, which dumpTinkerLoadResult reads.
     */
    private val resultIntent = tinkerResultIntent

    /**
     * Because of the SupervisorJob, a failing child does not cancel the other jobs. Main.immediate
     * runs work at once when the caller is already on the main thread. The scope lives until
     * onTerminate.
     */
    private val applicationLifecycleScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onBaseContextAttached(base: Context) {
        super.onBaseContextAttached(base)
        // The logger is set before install so that messages Tinker writes during installation also
        // go to Android Log. Each method formats msg with args through String.format before
        // logging.
        ShareTinkerLog.setTinkerLogImp(object: ShareTinkerLog.TinkerLogImp {
            override fun v(tag: String, msg: String, vararg args: Any) {
                Log.v(tag, String.format(msg, *args))
            }

            override fun i(tag: String, msg: String, vararg args: Any) {
                Log.i(tag, String.format(msg,  *args))
            }

            override fun w(tag: String, msg: String, vararg args: Any) {
                Log.w(tag, String.format(msg,  *args))
            }

            override fun d(tag: String, msg: String, vararg args: Any) {
                Log.d(tag, String.format(msg,  *args))
            }

            override fun e(tag: String, msg: String, vararg args: Any) {
                Log.e(tag, String.format(msg,  *args))
            }

            // Passes the throwable to Log.e, so its stack trace appears with the formatted
            // message.
            override fun printErrStackTrace(tag: String, tr: Throwable, format: String, vararg args: Any) {
                val log = String.format(format,  *args)
                Log.e(tag, log, tr)
            }
        })

        //安装Tinker
        TinkerInstaller.install(
            this,
            DefaultLoadReporter(base), // 加载补丁状态回报
            XkPatchReporter(base), // 补丁状态回报
            DefaultPatchListener(base),
            XkTinkerResultService::class.java,
             UpgradePatch()// patch包合成策略
        )

        // Both checks run after install so the Tinker instance they query already exists. Each one
        // catches Throwable, so a failed check only logs and cannot stop startup.
        dumpTinkerLoadResult()
        logTinkerState()
    }

    override fun onCreate() {
        super.onCreate()
        // 设置 Application 级别的 Context
        ServiceLocator.context = app.applicationContext
        // Called only to create the singleton early; the returned instance is discarded.
        RegionRepository.getInstance()
        // Loads in the application scope, so the work is tied to the process rather than to any
        // screen.
        AppContainer.loadFilterCriteria(applicationLifecycleScope)
        // 下拉刷新主题配置
        UltraSwipeRefreshTheme.config=UltraSwipeRefreshTheme.config.copy(
            headerNestedScrollMode = NestedScrollMode.Translate,
            footerNestedScrollMode = NestedScrollMode.Translate,
            headerReboundAnimationDuration = 1000L,
            headerTriggerRatio = 0.25f,
            alwaysScrollable = true
        )
    }

    override fun onTerminate(){
        super.onTerminate()
        // Android does not call onTerminate on real devices, so this cleanup runs only in emulated
        // processes.
        applicationLifecycleScope.cancel()
        RegionRepository.getInstance().dispose()
        AmapService.getInstance(app).destroy()
    }


    /**
     * 检查当前补丁的加载状态
     */
    private fun logTinkerState() {
        try {
            val tinker = Tinker.with(app)
            val loadResult = tinker.tinkerLoadResultIfPresent
            
            // A patch counts as loaded only when Tinker reports it loaded and a load result
            // exists. Missing version info prints as "null".
            if (tinker.isTinkerLoaded && loadResult != null) {
                val old = loadResult.patchInfo?.oldVersion ?: "null"
                val new = loadResult.patchInfo?.newVersion ?: "null"
                ShareTinkerLog.i("TinkerCheck", "补丁已加载: old=%s, new=%s, oat=%s, loadCode=%d",
                    old, new, loadResult.oatDir, loadResult.loadCode)
            } else {
                ShareTinkerLog.w("TinkerCheck", "补丁未加载")
            }
        } catch (t: Throwable) {
            ShareTinkerLog.printErrStackTrace("TinkerCheck", t, "Tinker状态检查异常")
        }
    }

    private fun dumpTinkerLoadResult() {
        try {
            // As the log text states, a returnCode of 0 means ERROR_LOAD_OK. The result is logged
            // at error level even when loading succeeded.
            val returnCode = ShareIntentUtil.getIntentReturnCode(resultIntent)
            val ex         = ShareIntentUtil.getIntentPatchException(resultIntent)
            val isLoaded   = Tinker.with(app).isTinkerLoaded
            // With no patch exception, the literal "null" is logged in place of a stack trace.
            val exStack    = ex?.let { Log.getStackTraceString(it) } ?: "null"
            Log.e("TinkerLoad", "returnCode=$returnCode, ERROR_LOAD_OK=0, isLoaded=$isLoaded, exception=$exStack")
        } catch (t: Throwable) {
            Log.e("TinkerLoad", "dumpTinkerLoadResult error", t)
        }
    }
}
