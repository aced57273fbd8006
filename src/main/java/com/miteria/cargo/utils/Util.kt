package com.miteria.cargo.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.provider.Settings

import com.miteria.cargo.core.ServiceLocator

/**
 * 工具类，用于工具方法
 */
object Util {
    /**
     * 获取Android ID
     */
    fun getAndroidId(): String {
        // Needs ServiceLocator.context to be set before the first call.
        return Settings.Secure.getString(ServiceLocator.context.contentResolver, Settings.Secure.ANDROID_ID)
    }
    /**
     * 判断应用是否安装
     * @param pkg 应用包名
     * @return true：安装, false：未安装
     */
    fun isAppInstalled(pkg: String): Boolean {
        // Any lookup failure, including a package hidden from this app, counts as not installed.
        return getApplicationInfo(ServiceLocator.context, pkg) != null
    }
    /**
     * 获取应用信息
     * @param context 上下文
     * @param packageName 应用包名
     * @return ApplicationInfo
     */
    fun getApplicationInfo(context: Context?, packageName: String?): ApplicationInfo? {
        // A null context or a null or blank name returns null without asking the package manager.
        return if (packageName != null && packageName.isNotBlank() && context != null) {
            try {
                getApplicationInfo(context, packageName, 0)
            } catch (e: Throwable) {
                null
            }
        } else {
            null
        }
    }

    /**
     * 获取应用信息
     * @param context 上下文
     * @param packageName 应用包名
     * @param flags 查询标志
     * @return ApplicationInfo
     */
    fun getApplicationInfo(context: Context?, packageName: String?, flags: Int): ApplicationInfo? {
        return if (packageName != null && packageName.isNotBlank() && context != null) {
            try {
                // Every Throwable, including NameNotFoundException, becomes null, so callers never
                // see an exception.
                context.packageManager.getApplicationInfo(packageName, flags)
            } catch (e: Throwable) {
                null
            }
        } else {
            null
        }
    }

}
