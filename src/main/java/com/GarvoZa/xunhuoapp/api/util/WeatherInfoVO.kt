/*
 * Location and weather fields, all nullable and defaulting to null so partial data fits.
 */
package com.GarvoZa.xunhuoapp.api.util

data class WeatherInfoVO(
    val province: String? = null,
    val city: String? = null,
    val ip: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val temp: String? = null,
    val weather: String? = null
)
