package com.GarvoZa.xunhuoapp.api.set

/**
 * App 配置 VO
 */
data class AppConfigVO(
    val id: Long?,
    val privacyPolicy: String?,
    val userAgreement: String?,
    val informationProtection: String?
)
