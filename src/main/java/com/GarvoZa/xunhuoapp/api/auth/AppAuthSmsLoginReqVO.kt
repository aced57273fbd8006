package com.GarvoZa.xunhuoapp.api.auth

/**
 * 短信验证码登录请求；社交字段在微信登录后绑定时带上，普通验证码登录时为 null。
 */
data class AppAuthSmsLoginReqVO(
    val mobile: String,
    val code: String,
    val socialType: Int? = null,
    val socialCode: String? = null,
    val socialState: String? = null,
    val osName: String? = null,
    val socialCodeValid: Boolean? = null
)
