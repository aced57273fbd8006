/*
 * Declares Retrofit suspend calls that fetch the avatar list, bind an image to a user through a
 * BindAvatarReq body, and fetch the AI image, each returning a CommonResult wrapper.
 */
package com.GarvoZa.xunhuoapp.api.chat

import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Every call POSTs with a Tenant-Id header that defaults to 1, and Retrofit leaves that header off
 * when null is passed.
 */
interface ChangeAvatarApi {

    /**
     * 获取AI图片列表
     * 请求方式：POST
     */
    @POST("/app-api/image/management/list")
    suspend fun getAvatarList(
        @Header("Tenant-Id") tenantId: Int? = 1,
    ): CommonResult<List<AvatarVO>>

    /**
     * 绑定用户头像
     * 请求方式：POST
     */
    @POST("/app-api/image/management/bing_image_user")
    suspend fun bindAvatar(
        @Body body: BindAvatarReq,
        @Header("Tenant-Id") tenantId: Int? = 1,
    ): CommonResult<String>

    /**
     * 获取AI用户头像
     * 请求方式：POST
     */
    @POST("/app-api/image/management/get_ai_image")
    suspend fun getAiImage(
        @Header("Tenant-Id") tenantId: Int? = 1,
    ): CommonResult<AiImageVo>
}
