/*
 * Exposes methods that a page inside a WebView can call through the JavaScript interface. It
 * reports which runtime permissions are granted as a JSON string and opens the phone dialer.
 * Gallery and goods-detail requests are passed straight to the two callbacks given to the
 * constructor. Beyond the context and those callbacks the class keeps no state, so each call
 * stands alone.
 */
package com.GarvoZa.xunhuoapp.integrations.h5

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface

import androidx.core.content.ContextCompat

import org.json.JSONObject

class PermissionsBridge(
    private val context: Context,
    private val onOpenGallery: (max: Int?) -> Unit,
    private val onNavigateToGoodsDetail: (id: Int?) -> Unit
) {
    /**
     * 定义方法，给H5页面调用
     */

    @JavascriptInterface
    fun getPermissionsStatus(): String {
        // Keys are the names the page reads. On API 33 and above, images and video map to separate
        // media permissions. Below that, both map to the same storage permission, so they always
        // report the same value.
        val checks = mapOf(
            "LOCATION" to Manifest.permission.ACCESS_FINE_LOCATION,
            "CAMERA" to Manifest.permission.CAMERA,
            "IMG" to if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE,
            "VIDEO" to if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE,
            "MICROPHONE" to Manifest.permission.RECORD_AUDIO,
            "NOTIFICATIONS" to Manifest.permission.POST_NOTIFICATIONS
        )
        val map = checks.mapValues { (key, perm) ->
            when (key) {
                "NOTIFICATIONS" -> if (Build.VERSION.SDK_INT >= 33) {
                    // Notifications are checked through NotificationManager rather than a
                    // permission check. A missing service yields false, and below API 33 the value
                    // is reported as true without any check.
                    context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true
                } else true
                else -> ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
            }
        }
        // The Map<String, Boolean> becomes an object such as {"LOCATION":true,"CAMERA":false,...}
        // with one entry per key above.
        val json = JSONObject(map).toString()
        Log.d("PermissionsBridge", "返回给H5的权限状态=${json}")
        return json
    }

    @JavascriptInterface
    fun callPhone(phoneNumber: String) {
        // ACTION_DIAL only fills in the number in the dialer and does not place the call. NEW_TASK
        // lets startActivity work when context is not an Activity.
        val intent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:$phoneNumber")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }
    /**
     * 新开图片选择界面，max 为最大可选
     */
    @JavascriptInterface
    fun openGallery(max: Int?) {
        onOpenGallery(max)
    }

    @JavascriptInterface
    fun openSupplyGoodsDetail(id: Int) {
        Log.i("测试19837", "获取了id数据,$id")
        onNavigateToGoodsDetail(id)
    }
}
