/*
 * Holds one reading of where the device is: region names, coordinates, and optional weather and
 * temperature text.
 */
package com.GarvoZa.xunhuoapp.utils

data class LocationSnapshot(
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val weather: String? = null,      // 天气描述，如 “多云”
    val temperature: String? = null   // 温度字符串，如 “7℃”
)
