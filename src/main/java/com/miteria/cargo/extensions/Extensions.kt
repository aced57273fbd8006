/*
 * Top-level helpers used across the app: substring checks, two toast paths, turning an Address
 * into search query parameters, preference access, Activity lookup, date-text formatting and
 * outward intents. The system toast path always ends on the main thread and shares one Toast
 * reference, so a new message replaces the one still showing. The date helpers expect "yyyy-MM-dd
 * HH:mm:ss" text and return a fallback string instead of throwing. The market and share helpers
 * try a specific target first and fall back to a toast or the system chooser.
 */
package com.miteria.cargo.extensions

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Looper
import android.widget.Toast
import com.miteria.cargo.core.GlobalToast
import com.miteria.cargo.core.ServiceLocator
import com.miteria.cargo.data.Address
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Returns false when no items are given, because any on an empty array is false.
 */
fun String.containsAny(vararg items: String): Boolean = items.any { this.contains(it) }

fun String.containsAnyIgnoreCase(vararg items: String): Boolean = items.any { this.contains(it, ignoreCase = true) }

/**
 * 显示应用内 Toast
 * @param message 提示内容
 */
fun showToast(message: String) {
    GlobalToast.show(message)
}

/**
 * Toasts are created on the main thread, either directly when already on it or through a coroutine
 * on Dispatchers.Main.
 */
fun showSystemToast(message: String) {
    val context = ServiceLocator.context
    if (Looper.myLooper() == Looper.getMainLooper()) {
        showToastInternal(context, message)
    } else {
        CoroutineScope(Dispatchers.Main).launch {
            showToastInternal(context, message)
        }
    }
}

/**
 * Mutates and returns this same map, so calls can be chained, while callers only see a read-only
 * Map type.
 */
fun MutableMap<String, String>.addIf(condition: Boolean, key: String, value: String): Map<String, String> {
    if (condition) this[key] = value
    return this
}
/**
 * 将 UI 层的 Address 对象转换为 API 需要的参数 Map
 */
fun Address.toParams(): Map<String, String> {
    // A blank province is left out. "全省" and "全市" mean the whole province or city, so they send no
    // narrower filter. For example, fromProvince "广东" with fromCity "全省" yields only the
    // from_province key.
    val params = mutableMapOf<String, String>()

    // --- 起点 ---
    params.addIf(fromProvince.isNotBlank(), "CargoSearch[from_province]", fromProvince)
    params.addIf(fromCity.isNotBlank() && fromCity != "全省", "CargoSearch[from_city]", fromCity)
    params.addIf(fromDistrict.isNotBlank() && fromDistrict != "全市", "CargoSearch[from_district]", fromDistrict)

    // --- 终点 ---
    params.addIf(toProvince.isNotBlank(), "CargoSearch[to_province]", toProvince)
    params.addIf(toCity.isNotBlank() && toCity != "全省", "CargoSearch[to_city]", toCity)
    params.addIf(toDistrict.isNotBlank() && toDistrict != "全市", "CargoSearch[to_district]", toDistrict)

    return params
}

@JvmOverloads
fun Context.spf(name: String = "config"): SharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * Unwraps baseContext until an Activity appears. It returns null once it reaches a context that is
 * not a ContextWrapper.
 */
fun Context.findActivity(): Activity? {
   var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/**
 * Holds the last system toast so the next call can cancel it. It is only touched from the main
 * thread.
 */
private var toast: Toast? = null

private fun showToastInternal(context: Context, message: String) {
    toast?.cancel() // 取消之前的 Toast，实现立即覆盖
    toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
    toast?.show()
}



/**
 * Drops the year and seconds, so "yyyy-MM-dd HH:mm:ss" input becomes "MM-dd HH:mm". Any parse or
 * format failure returns the input unchanged.
 */
fun formatDateTime(dateTimeString: String): String {
    return try {
        // 规则：原始发布时间的格式可能是 "YYYY-MM-DD HH:MM:SS"
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val outputFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        outputFormat.format(inputFormat.parse(dateTimeString))
    } catch (e: Exception) {
        // 如果解析失败，返回原始字符串避免程序崩溃
        dateTimeString
    }
}

// 使用 kotlinx.serialization 的专用解析器实例
@get:JvmName("sharedJsonParser") // getJsonParser() below keeps the plain name
internal val jsonParser = Json {
    ignoreUnknownKeys = true // 容错：遇到 JSON 中存在但模型没有的字段，会忽略
    coerceInputValues = true // 容错：遇到 null 值时，强制使用默认值
    explicitNulls = false // 关键配置：null 值字段可省略
    isLenient = true // 宽容模式：接受非标准JSON字符串
}

/**
 * Integer division truncates each unit. A 5400-second gap gives diffHours 1, which becomes "1小时前".
 * A future time gives negative values and falls through to "刚刚".
 */
fun getTimeAgo(publishTime: String): String {
    return try {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val pastDate = format.parse(publishTime) ?: return "未知时间"

        val nowMillis = System.currentTimeMillis()
        val pastMillis = pastDate.time

        val diffSeconds = (nowMillis - pastMillis) / 1000
        val diffMinutes = diffSeconds / 60
        val diffHours = diffSeconds / 3600
        val diffDays = diffSeconds / (3600 * 24)

        when {
            // 规则：大于 30 天，显示具体日期
            diffDays > 30 -> {
                // This return leaves the function early, while the other branches become the value
                // of the try expression.
                return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(pastDate)
            }
            // 规则：大于 24 小时 (即 1 天)，显示相对“几天前”
            diffDays >= 1 -> "${diffDays}天前"
            // 规则：大于 60 分钟 (即 1 小时)，显示相对“几小时前”
            diffHours >= 1 -> "${diffHours}小时前"
            // 规则：大于 1 分钟，显示相对“几分钟前”
            diffMinutes >= 1 -> "${diffMinutes}分钟前"
            // 规则：1 分钟内，显示“刚刚”
            else -> "刚刚"
        }
    } catch (e: Exception) {
        "时间解析错误"
    }
}

/**
 * Returns the same shared instance. The property getter is renamed to sharedJsonParser because
 * otherwise both would compile to the JVM method getJsonParser().
 */
fun getJsonParser(): Json = jsonParser


/**
 * 跳转应用市场下载指定应用（优先应用市场，无则提示）
 * @param ctx 调用上下文
 * @param packageName 目标应用包名
 * @param appName 应用名称（用于提示）
 */
 fun openAppInMarket(ctx: Context, packageName: String, appName: String) {
    // Starting the intent throws if no installed app handles the market scheme, and the catch
    // turns that into a toast.
    try {
        // 1. 市场跳转Intent：统一用market://协议
        val marketIntent = Intent(Intent.ACTION_VIEW).apply {
            // 拼接协议+包名，直接打开该应用的详情页面
            data = Uri.parse("market://details?id=$packageName")
        }
        // 直接启动市场，自动适配默认/已安装的应用市场
        ctx.startActivity(marketIntent)
    } catch (e: Exception) {
        // 2. 异常托底：未安装任何应用市场，提示用户
        showToast("请先安装${appName}应用")
    }
}

 fun shareToWechat(ctx: Context, content: String) {
    // 1. 定义微信包名和分享Activity
    val wechatPackage = "com.tencent.mm"
    // The explicit component makes startActivity throw when this activity cannot be resolved,
    // which sends control to the chooser fallback.
    val shareActivity = "com.tencent.mm.ui.tools.ShareImgUI"

    // 2. 创建基础分享Intent
    val shareIntent = Intent().apply {
        action = Intent.ACTION_SEND // 分享动作
        type = "text/plain" // 分享类型：纯文字
        putExtra(Intent.EXTRA_TEXT, content) // 分享的文字
        // 3. 指定微信分享页面
        component = ComponentName(wechatPackage, shareActivity)
    }

    try {
        // 4. 启动微信分享页
        ctx.startActivity(shareIntent)
    } catch (e: Exception) {
        // 5. 微信未装/调用失败，调起系统分享
        val systemShareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, content)
            // 不指定component，直接调用系统对话框
        }
        // 6. 包装成选择框
        val chooserIntent = Intent.createChooser(systemShareIntent, "分享到")
        // The chooser shows every app that accepts plain-text ACTION_SEND and lets the user pick
        // one.
        ctx.startActivity(chooserIntent)
    }
}
