/*
 * Retrofit declarations for chat endpoints; each call suspends and returns the server's
 * CommonResult envelope. Every method sends a Tenant-Id header that defaults to 1 when the caller
 * leaves it out.
 */
package com.GarvoZa.xunhuoapp.api.chat

import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ChatApi {
    @POST("/app-api/chat/v1/get_guidance_text")
    suspend fun getGuidanceText(
        @Body body: GuidanceTextDTO,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<List<String>>

    @GET("/app-api/system/aiAgent/getGuideMessage")
    suspend fun getGuideMessage(
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<List<String>>

    /**
     * Although the function is named textToVoice, it posts to the textToVideo path and expects a
     * String payload back.
     */
    @POST("/app-api/chat/v1/textToVideo")
    suspend fun textToVoice(
        @Body body: TextToVoiceDTO,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<String>

    @POST("/app-api/chat/v1/chat_satisfaction")
    suspend fun submitSatisfaction(
        @Body body: ChatSatisfactionDTO,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<Any?>

    /**
     * The image URL goes in as a query parameter, which Retrofit URL-encodes by default.
     */
    @GET("/app-api/chat/v1/short_link_share")
    suspend fun shortLinkShare(
        @Query("imgUrl") imgUrl: String,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<String>

    @POST("/app-api/chat/v1/check_img")
    suspend fun checkImage(
        @Body body: CheckImageDTO,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<String>
}
