package com.GarvoZa.xunhuoapp.page.home.HomeScreen

// 城市选择结果
data class CitySelection(
    val provinceName: String,
    val cityName: String,
    val districtName: String,
    val code: String?,
    val displaySimple: String,
    val displayFull: String
)
