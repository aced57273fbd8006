/*
 * Hosts the Compose UI and turns incoming intents into Compose state that the content reads.
 * onCreate consumes the settings-return flag. On a restore with saved state, it marks nav
 * restoration off and queues either the privacy screen or home. It then installs a Coil loader
 * that decodes video frames, goes edge-to-edge and sets the content with this activity.
 * onNewIntent turns one-shot procText extras into report-sheet or share state, clears those extras
 * and passes the intent to the push handler once a NavController is held. onResume re-initialises
 * push while notifications are enabled.
 */
package com.GarvoZa.xunhuoapp

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationManagerCompat
import androidx.navigation.NavHostController
import coil.Coil
import coil.ImageLoader
import coil.decode.VideoFrameDecoder
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import com.GarvoZa.xunhuoapp.integrations.push.PushIntentHandler
import com.GarvoZa.xunhuoapp.ui.theme.AppTheme
import com.GarvoZa.xunhuoapp.utils.PermissionSettingsFlag

class MainActivity : ComponentActivity() {

    /**
     * True only after onCreate ran with saved state; it stays false on a fresh launch.
     */
    internal var disableNavRestoreOnce: Boolean = false

    /**
     * Stays null until assigned from outside this class; while it is null, onNewIntent skips push
     * handling.
     */
    internal var navRef: NavHostController? = null
    /**
     * These are Compose states, so each write in onCreate or onNewIntent recomposes whatever
     * content reads them.
     */
    internal val showReportSheetState = mutableStateOf(false)
    internal val pendingOpenPrivacyState = mutableStateOf(false)
    internal val pendingOpenHomeState = mutableStateOf(false)
    internal val reportedTextState = mutableStateOf("")
    internal val reportStepState = mutableIntStateOf(1)
    internal val reportReasonState = mutableStateOf<String?>(null)
    internal val shareTextState = mutableStateOf<String?>(null)

    private val activityAuthVm: AuthViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 系统设置回来的标记（每次启动都消费一次）
        val fromSettings = PermissionSettingsFlag.consume(this)

        if (savedInstanceState != null) {
            disableNavRestoreOnce = true       // 针对 NavHost 本次不恢复
            if (fromSettings) {
                pendingOpenPrivacyState.value = true  // ★ 标记：从设置返回，优先抵达“隐私与安全”
            } else {
                pendingOpenHomeState.value = true  // ★ 进程被杀恢复：只回首页，不回详情
            }
        }

        // 让 Coil 支持视频第一帧
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .components {
                    add(VideoFrameDecoder.Factory())
                }
                .build()
        )

        Log.d("AppStartup", "onCreate, reason=process restart")

        // 系统栏透明（状态栏保持可见）
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )

        setContent { AppTheme { MainActivityContent(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the new extras, not the launch
        // ones.
        setIntent(intent)

        // 不重启 Activity，这里立即消费 procText
        val action = intent.getStringExtra("procText.action")

        if (action == "report_text") {
            reportedTextState.value = intent.getStringExtra("procText.payload").orEmpty()
            reportReasonState.value = null
            // Clears the previous report's reason and step so the sheet opens fresh at step 1.
            reportStepState.intValue = 1

            // 触发弹层
            showReportSheetState.value = true

            // 清一次性标记，避免重复打开
            intent.removeExtra("procText.action")
            intent.removeExtra("procText.payload")
        }

        if (action == "share_long_text") {
            val t = intent.getStringExtra("procText.payload").orEmpty()
            // A blank payload leaves any earlier share text in place, but the extras are still
            // cleared.
            if (t.isNotBlank()) shareTextState.value = t
            intent.removeExtra("procText.action")
            intent.removeExtra("procText.payload")
        }

        // 已有 NavController 也立刻处理一次 push（冷启动在 NavHost 首帧）
        navRef?.let { PushIntentHandler.handlePushIntentIfAny(it, intent) }
    }

    override fun onResume() {
        super.onResume()
        // 每次回到前台：通知权限已开启时重新初始化推送
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            // Runs on every resume while notifications are enabled, so coming back after granting
            // them also triggers it.
            activityAuthVm.reinitPush()
        }
    }
}
