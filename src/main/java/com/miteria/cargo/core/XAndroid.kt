/*
 * Small stateless helpers: chained toMap calls build string parameter maps with null values stored
 * as "", the Intent readers turn string extras into numbers, and the rest clamp floats, move views
 * between parents and give a seconds-precision timestamp.
 */
package com.miteria.cargo.core

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import java.text.SimpleDateFormat
import java.util.TimeZone

inline fun <T, R> T.reportRunCatching(block: T.() -> R): Result<R> {
    return runCatching(block)
}

fun toMap(key: String, value: String?): HashMap<String, String> {
    return HashMap<String, String>().apply {
        put(key, value ?: "")
    }
}

/** "r".toMap("cargo") starts a parameter map with this string as the key. */
@JvmName("keyToMap")
fun String.toMap(value: String?): HashMap<String, String> = toMap(this, value)

fun HashMap<String, String>.toMap(key: String?, value: String?): HashMap<String, String> {
    // A null or empty key leaves the map unchanged, and the same map is returned so calls can
    // chain.
    if (key.isNullOrEmpty()) return this
    this[key] = value ?: ""
    return this
}

/**
 * Format and parse both use GMT+8, so the zone cancels out and this returns the current instant
 * with milliseconds dropped, e.g. 1700000000123 becomes 1700000000000.
 */
fun currentTimeMillisGMT8(): Long {
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply {
        timeZone = TimeZone.getTimeZone("GMT+8") // 设置时区为GMT+8
    }
    return simpleDateFormat.parse(simpleDateFormat.format(System.currentTimeMillis())).time
}

inline fun ViewGroup.safeAddView(view: View?, lp: ViewGroup.LayoutParams? = null) {
    if (view == null || view.parent == this@safeAddView) return
    ((view.parent as? ViewGroup)?.removeView(view))
    if (lp==null) addView(view) else addView(view, lp)
}
fun Float.coerceInFx(min:Float, max:Float): Float {
    if (this < min) return min
    if (this > max) return max
    return this
}

/**
 * A missing extra or text that is not a number, such as "abc", gives null instead of throwing.
 */
inline fun Intent.str2Float(key:String): Float? {
    return reportRunCatching {
        getStringExtra(key)?.trim()?.toFloat()
    }.getOrNull()
}

inline fun Intent.str2Int(key:String): Int? {
    return reportRunCatching {
        getStringExtra(key)?.trim()?.toInt()
    }.getOrNull()
}

inline fun Intent.str2Long(key:String): Long? {
    return reportRunCatching {
        getStringExtra(key)?.trim()?.toLong()
    }.getOrNull()
}
