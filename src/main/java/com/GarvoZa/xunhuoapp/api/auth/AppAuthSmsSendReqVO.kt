package com.GarvoZa.xunhuoapp.api.auth

import com.google.gson.annotations.SerializedName

/**
 * 发送短信验证码请求
 */
data class AppAuthSmsSendReqVO(
    @SerializedName("mobile") val mobile: String,
    @SerializedName("scene") val scene: Int
)
