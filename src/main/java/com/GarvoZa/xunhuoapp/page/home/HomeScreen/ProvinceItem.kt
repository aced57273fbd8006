/*
 * Province with a non-null name and a non-null list of cities.
 */
package com.GarvoZa.xunhuoapp.page.home.HomeScreen

data class ProvinceItem(val name: String, val cities: List<CityItem>)
