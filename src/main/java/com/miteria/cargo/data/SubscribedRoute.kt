/*
 * Holds one subscribed freight route as a serializable value: origin and destination places,
 * filters, notification and price settings, with snake_case JSON keys mapped onto the properties.
 * The two transient properties are skipped by serialization and always take their defaults on
 * decode; subscribedList is mutable so that cargo items can be attached later.
 */
package com.miteria.cargo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Decoding requires id, while any other missing key falls back to its default; price_per_km has no
 * SerialName, so its property name is its key.
 */
@Serializable
data class SubscribedRoute(
    val id: String,
    @SerialName("from_province") val fromProvince: String = "",
    @SerialName("from_city") val fromCity: String = "",
    @SerialName("from_district") val fromDistrict: String = "",
    @SerialName("to_province") val toProvince: String = "",
    @SerialName("to_city") val toCity: String = "",
    @SerialName("to_district") val toDistrict: String = "",
    @SerialName("transport_type") val cargoTypes: String = "不限",
    @SerialName("car_length") val carLens: String = "不限",
    @SerialName("car_model") val carModels: String = "不限",
    @SerialName("notification_type") val notificationTypes: String = "",
    val price_per_km: String = "",
    @SerialName("price") val goodsPrice: String = "",
    @Transient val goodsPriceType: String = "无要求",
    @Transient var subscribedList: List<CargoItem> = emptyList()
)
