/*
 * Retrofit endpoint that fetches app version data by POST, wrapped in a CommonResult envelope.
 */
package com.GarvoZa.xunhuoapp.api.util

import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import retrofit2.http.POST

interface SystemAppVersionApi {

    @POST("/app-api/system/app/Version/list")
    suspend fun latest(): CommonResult<SystemAppVersionVO>
}
