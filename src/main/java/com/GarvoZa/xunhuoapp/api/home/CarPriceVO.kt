/*
 * Describes one car listing: its platform, product code, price range kept as text, image addresses
 * and brand and vehicle-type details.
 */
package com.GarvoZa.xunhuoapp.api.home

/**
 * Callers must pass the first six fields, while the last six default to null.
 */
data class CarPriceVO(
    val id: Long?,
    val platform: String?,
    val productCode: String?,
    val minPrice: String?,
    val maxPrice: String?,
    val fileUrls: List<String>?,
    val status: String? = null,
    val brand: Long? = null,
    val brandStr: String? = null,
    val vehicleTypeId: Long? = null,
    val vehicleTypeStr: String? = null,
    val environmentProtectionType: String? = null
)
