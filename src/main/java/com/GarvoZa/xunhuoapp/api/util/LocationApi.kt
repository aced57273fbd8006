package com.GarvoZa.xunhuoapp.api.util

import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import retrofit2.http.GET
import retrofit2.http.Query

/** Weather and place name for a position; longitude first, as LocationRepository calls it. */
interface LocationApi {

    @GET("/app-api/system/weather/location")
    suspend fun getWeatherAndLocation(
        @Query("lon") lon: String,
        @Query("lat") lat: String,
    ): CommonResult<WeatherInfoVO>
}
