/*
 * Declares the Retrofit call that posts a body, empty by default, and receives the config list.
 */
package com.GarvoZa.xunhuoapp.api.set

import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * App 配置 API
 */
interface SystemAppConfigApi {
    @POST("/app-api/system/app/config/list")
    suspend fun configList(
        @Body body: Map<String, String> = emptyMap()
    ): CommonResult<List<AppConfigVO>>
}
