/*
 * Defines a serializable vehicle record that maps snake_case JSON keys onto Kotlin property names
 * and keeps every measurement as text.
 */
package com.miteria.cargo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so decoding tolerates absent keys; a missing createTime becomes the
 * decode time in epoch milliseconds, and is_available starts as the string "0".
 */
@Serializable
data class Vehicle(
    val id: String = "",
    @SerialName("car_name") var name: String = "",
    @SerialName("license_plate") var licensePlate: String = "",
    @SerialName("car_length") var carLength: String = "",
    @SerialName("car_model") var carModel: String = "",
    @SerialName("car_axle") var axleCount: String = "",
    @SerialName("load_capacity") var loadCapacity: String = "",
    @SerialName("car_vol") var volume: String = "",
    var is_available: String = "0",
    val createTime: Long = System.currentTimeMillis()
)
