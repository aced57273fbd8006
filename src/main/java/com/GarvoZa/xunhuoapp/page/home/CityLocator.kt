/*
 * Marks the AMap location privacy notice as shown and agreed, then looks up the current city name.
 * selectedCity changes only when a non-blank name comes back, and the city sheet opens either way.
 */
package com.GarvoZa.xunhuoapp.page.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.amap.api.location.AMapLocationClient
import unnamed.getCurrentCityName

/** 定位当前城市并打开选城面板。 */
internal class CityLocator(
    private val context: Context,
    private val ctx: Context,
    private val selectedCity: MutableState<String>,
    private val showCitySheet: MutableState<Boolean>,
) {
    suspend fun run() {
        AMapLocationClient.updatePrivacyShow(context, true, true)
        AMapLocationClient.updatePrivacyAgree(context, true)
        val city = getCurrentCityName(ctx)
        if (!city.isNullOrBlank()) {
            selectedCity.value = city
        }
        showCitySheet.value = true
    }
}
