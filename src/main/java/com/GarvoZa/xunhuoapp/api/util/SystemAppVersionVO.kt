package com.GarvoZa.xunhuoapp.api.util

/** 版本信息 */
data class SystemAppVersionVO(
    val id: Long?,
    val appName: String?,
    val platform: Int?,
    val channel: String?,
    val versionCode: String?,   // 版本码
    val versionName: String?,   // 版本名
    val downloadUrl: String?,
    val fileSize: Long?,
    val md5: String?,
    val forceUpdate: Int?,
    val grayRelease: Int?,
    val grayPercent: Int?,
    val updateLog: String?,
    val publishTime: String?,
    val status: Int?
)
