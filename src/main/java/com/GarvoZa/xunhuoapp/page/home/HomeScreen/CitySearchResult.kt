/*
 * Holds one match as province, city and district index, name and prefix, with a code that may be
 * null.
 */
package com.GarvoZa.xunhuoapp.page.home.HomeScreen

data class CitySearchResult(
    val provinceIndex: Int,
    val cityIndex: Int,
    val districtIndex: Int,
    val provinceName: String,
    val provincePrefix: String,
    val cityName: String,
    val cityPrefix: String,
    val districtName: String,
    val districtPrefix: String,
    val code: String?
)
