package com.GarvoZa.xunhuoapp.api.auth

/**
 * 第三方登录请求
 */
data class AppAuthSocialLoginReqVO(
    val type: Int,
    val code: String,
    val state: String,
    val osName: String?="android"
)
