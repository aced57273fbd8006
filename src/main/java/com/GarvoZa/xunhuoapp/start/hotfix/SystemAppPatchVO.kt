package com.GarvoZa.xunhuoapp.start.hotfix

import com.google.gson.annotations.SerializedName

/** 热修补丁元数据 + 下载信息 */
data class SystemAppPatchVO(
    val id: Long?,
    val patchCode: String?,
    val version: String?,
    val versionName: String?,
    /** JSON key 为 `appPatchFileUrl`，也兼容 `patchFileUrl` */
    @SerializedName(value = "appPatchFileUrl", alternate = ["patchFileUrl"])
    val appPatchFileUrl: String?,
    /** iOS 补丁文件地址 */
    val iosPatchFileUrl: String?,
    val fileSize: Number?,
    val description: String?,
    val status: Int?,
    val createTime: String?
)
