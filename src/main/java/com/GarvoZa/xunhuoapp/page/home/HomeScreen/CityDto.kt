/*
 * Holds a city's name, code, prefix and its areas as AreaDto entries.
 */
package com.GarvoZa.xunhuoapp.page.home.HomeScreen

data class CityDto(
    val name: String?,
    val code: String?,
    val prefix: String?,
    val area: List<AreaDto>? = emptyList()
)
