package com.GarvoZa.xunhuoapp.api.util

/**
 * Only configId and path are nullable; the other two are required.
 */
data class PresignedUrlResp(
    val uploadUrl: String,             // 直传预签名 URL
    val url: String,                   // 产物 URL（公开可访问）
    val configId: Long? = null,        // 后端可能会返回
    val path: String? = null
)
