package com.miteria.cargo.service

/**
 * 定位请求结果
 */
data class LocationResult(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val accuracy: Float = 0f,
    val address: String = "",
    val city: String = "",
    val district: String = "",
    val errorCode: Int = 0,
    val errorMessage: String = ""
)
