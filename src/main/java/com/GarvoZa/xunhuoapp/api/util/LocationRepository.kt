/*
 * Fetches weather and location for a coordinate pair on the IO dispatcher and returns a Result
 * instead of throwing.
 */
package com.GarvoZa.xunhuoapp.api.util

import com.GarvoZa.xunhuoapp.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocationRepository(
    private val api: LocationApi = ApiClient.retrofit.create(LocationApi::class.java)
) {
    suspend fun getWeatherAndLocation(lat: String, lon: String): Result<WeatherInfoVO> =
        withContext(Dispatchers.IO) {
            runCatching {
                val resp = api.getWeatherAndLocation(lon,lat)
                // A non-zero code throws, and runCatching turns that into Result.failure carrying
                // the server message or the default text.
                if (resp.code != 0) {
                    throw RuntimeException(resp.msg ?: "请求失败")
                }
                resp.data
            }
        }

}
