/*
 * Retrofit call that posts a FeedbackCreateReq body and suspends until a CommonResult<Boolean>
 * comes back.
 */
package com.GarvoZa.xunhuoapp.api

import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import retrofit2.http.Body
import retrofit2.http.POST

interface FeedbackApi {
    @POST("/app-api/feedback/create")
    suspend fun createFeedback(@Body body: FeedbackCreateReq): CommonResult<Boolean>
}
