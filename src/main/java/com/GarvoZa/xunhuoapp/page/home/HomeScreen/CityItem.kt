/*
 * Pairs a non-null city name with its district names as plain strings.
 */
package com.GarvoZa.xunhuoapp.page.home.HomeScreen

data class CityItem(
    val name: String,
    val districts: List<String>
)
