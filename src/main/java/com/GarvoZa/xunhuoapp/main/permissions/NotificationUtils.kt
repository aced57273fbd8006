/*
 * Decides whether to ask for the POST_NOTIFICATIONS permission on Android 13 and later, in two
 * ways. One is a composable gate that owns its own result launcher and reports back through
 * callbacks. The other is a plain function that uses a launcher supplied by the caller. The gate
 * shares a stored denial flag through PermissionPrefs: its reject path writes the flag, and its
 * first check reads it, so a user who rejects is not asked again by later gates.
 */
package com.GarvoZa.xunhuoapp.main.permissions

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.GarvoZa.xunhuoapp.utils.PermissionPrefs

object NotificationUtils {
    /**
     * 板式组合式权限门:
     * 仅在需要时(Android 13+,通知未开启,且尚未明确拒绝)请求 POST_NOTIFICATIONS。
     * 完成后调用 [onFinished]。
     */
    @Composable
    fun NotificationPermissionGate(
        onFinished: () -> Unit,
        onGranted: (() -> Unit)? = null
    ) {
        val context = LocalContext.current
        // shouldShowRequestPermissionRationale below needs an activity, so with any other context
        // the gate renders nothing and invokes neither callback.
        val activity = context as? ComponentActivity ?: return

        // 之前已统一拒绝过 → 直接跳过
        if (PermissionPrefs.wasDenied(context)) {
            // LaunchedEffect(Unit) runs onFinished once after the first composition, not again on
            // every recomposition. The other early exits below follow the same pattern.
            LaunchedEffect(Unit) { onFinished() }
            return
        }

        // 低版本/通知已开 → 直接跳过
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Log.i("走到了结尾1",Build.VERSION.SDK_INT.toString())
            LaunchedEffect(Unit) { onFinished() }
            return
        }
        val compat = NotificationManagerCompat.from(context)
        // If notifications are already enabled, there is nothing to request, whatever the runtime
        // permission state.
        if (compat.areNotificationsEnabled()) {
            Log.i("走到了结尾2","")
            LaunchedEffect(Unit) { onFinished() }
            return
        }

        // 已有权限 → 直接跳过
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            Log.i("走到了结尾3","")
            LaunchedEffect(Unit) { onFinished() }
            return
        }

        // 注册系统权限回调(Compose 形式)
        val launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) onGranted?.invoke()
            // onFinished runs whether or not the permission was granted. onGranted runs only on a
            // grant.
            Log.i("走到了结尾4","")
            onFinished()
        }

        // 是否需要展示理由对话框
        val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            activity, Manifest.permission.POST_NOTIFICATIONS
        )

        // 使用本地状态控制“理由对话框”的显示
        var showDialog by remember { mutableStateOf(false) }

        // 是否已直接触发过一次系统请求（避免重复弹）
        var launchedDirectly by remember { mutableStateOf(false) }

        // This effect is keyed on the rationale flag, so it restarts if that value changes between
        // compositions. The remembered launchedDirectly flag keeps the direct system prompt to one
        // launch per composition, even across restarts.
        LaunchedEffect(shouldShowRationale) {
            if (shouldShowRationale) {
                // The system prompt is deferred until the user taps allow in the dialog.
                showDialog = true
            } else if (!launchedDirectly) {
                launchedDirectly = true
                // 未开通知且当前未“不再询问”，直接发起系统请求（只触发一次语义）
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // The dialog is always composed, and showDialog decides whether it appears. Reject stores
        // the denial, so the check near the top of this gate skips every later call.
        NotificationPermissionDialog(
            visible = showDialog,
            onAllow = {
                showDialog = false
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            },
            onReject = {
                PermissionPrefs.markDenied(context)
                showDialog = false
                Log.i("走到了结尾5","")
                onFinished()
            }
        )
    }

    /**
     * 检查并请求通知权限
     *
     * @param ctx Activity 上下文
     * @param permissionLauncher 权限请求 launcher
     */
    fun checkAndRequestPushPermissionIfNeeded(
        ctx: Context,
        permissionLauncher: ActivityResultLauncher<String>
    ) {
        // Below Android 13 this does nothing, and no callback is invoked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 检查通知权限是否开启
            val notificationEnabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
            if (!notificationEnabled) {
                // With a non-activity context, it returns without requesting.
                val activity = ctx as? ComponentActivity ?: return

                // 检查是否已经有权限
                val hasPermission = ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

                if (hasPermission) {
                    return  // 已有权限，不需要请求
                }

                // 检查是否应该显示权限理由对话框
                val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS
                )

                // The rationale flag is true after an earlier denial that did not block further
                // prompts. In that case the explanation dialog comes before the system request.
                if (shouldShowRationale) {
                    // 显示自定义权限理由对话框
                    showRequestRationaleDialog(activity) {
                        // 用户点击"继续"后，请求系统通知权限
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                } else {
                    // 直接请求系统通知权限
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    /** 显示权限理由对话框 */
    fun showRequestRationaleDialog(activity: ComponentActivity, onContinue: () -> Unit) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("需要通知权限")
        builder.setMessage("开启后可及时接收消息推送。请允许“通知”权限。")
        builder.setPositiveButton("继续") { dialog, _ ->
            dialog.dismiss()
            onContinue.invoke()
        }
        // Cancel only dismisses the dialog. Nothing is stored, so the next call can show the
        // dialog again.
        builder.setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
        // The dialog is created fresh on each call, so repeated calls can stack several dialogs.
        builder.create().show()
    }
}
