package com.GarvoZa.xunhuoapp.api.chat

/** 天气描述 — 对应 `GuidanceTextDTO` */
data class GuidanceTextDTO(
    val weather: String? = null,
    val temperature: String? = null,
    val province: String? = null,
    val city: String? = null,
    val district: String?= null
)
