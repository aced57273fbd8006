/*
 * Province record in which every field may be null; city defaults to an empty list when omitted.
 */
package com.GarvoZa.xunhuoapp.page.home.HomeScreen

data class ProvinceDto(
    val name: String?,
    val code: String?,
    val prefix: String?,
    val city: List<CityDto>? = emptyList()
)
