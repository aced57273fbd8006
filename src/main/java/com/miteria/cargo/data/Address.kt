/*
 * Serializable route from origin to destination province, city and district, mapped to snake_case
 * JSON names; empty-string defaults let missing keys still decode.
 */
package com.miteria.cargo.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Address(
    @SerialName("from_province")
    val fromProvince: String = "",
    @SerialName("from_city")
    val fromCity: String = "",
    @SerialName("from_district")
    val fromDistrict: String = "",
    @SerialName("to_province")
    val toProvince: String = "",
    @SerialName("to_city")
    val toCity: String = "",
    @SerialName("to_district")
    val toDistrict: String = ""
)
