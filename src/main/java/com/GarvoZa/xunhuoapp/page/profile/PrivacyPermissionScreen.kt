/*
 * Shows one row per entry in permissionLabels with its current state, and every tap opens the same
 * system app-details page. The states arrive from PermissionsBridge as a JSON string and are read
 * again on each resume. A key missing from that JSON reads as false through optBoolean, so its row
 * shows 去设置.
 */
package com.GarvoZa.xunhuoapp.page.profile

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.integrations.h5.PermissionsBridge
import com.GarvoZa.xunhuoapp.utils.PermissionSettingsFlag
import org.json.JSONObject

/** The keys PermissionsBridge reports, with the names shown here. */
private val permissionLabels = listOf(
    "LOCATION" to "位置信息", "CAMERA" to "相机", "IMG" to "相册", "VIDEO" to "视频",
    "MICROPHONE" to "麦克风", "NOTIFICATIONS" to "通知"
)

/**
 * 隐私与权限：各权限当前状态；点一项进入系统的应用设置页。离开前记下标记，
 * 从设置返回时（进程被重建也一样）应用会回到本页。
 */
@Composable
fun PrivacyPermissionScreen(nav: NavController) {
    val context = LocalContext.current
    // Starts empty, so every row shows 去设置 until the resume effect first runs.
    var status by remember { mutableStateOf(JSONObject()) }
    // Read again on every resume, so a change made in the system settings shows on return.
    LifecycleResumeEffect(Unit) {
        status = JSONObject(PermissionsBridge(context, {}, {}).getPermissionsStatus())
        // Nothing needs undoing on pause, but LifecycleResumeEffect requires this block.
        onPauseOrDispose { }
    }

    ProfilePage("隐私与权限", nav) {
        ProfileCard {
            permissionLabels.forEach { (key, label) ->
                AccountSettingRow(label, if (status.optBoolean(key)) "已开启" else "去设置") {
                    // The flag is set before the settings page starts, not after the user returns.
                    PermissionSettingsFlag.mark(context)
                    // NEW_TASK lets the start work whatever kind of Context LocalContext supplies.
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }
    }
}
