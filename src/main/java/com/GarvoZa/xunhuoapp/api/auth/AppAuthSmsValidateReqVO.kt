package com.GarvoZa.xunhuoapp.api.auth

/**
 * 验证短信验证码请求
 */
data class AppAuthSmsValidateReqVO(
    val mobile: String,
    val scene: Int,
    val code: String
)
