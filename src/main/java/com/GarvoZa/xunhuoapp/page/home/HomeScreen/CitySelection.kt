package com.GarvoZa.xunhuoapp.page.home.HomeScreen

// 城市选择结果
data class CitySelection(
    val province: String,
    val city: String,
    val district: String,
    val code: String?,
    val displaySimple: String,
    val displayFull: String
)
