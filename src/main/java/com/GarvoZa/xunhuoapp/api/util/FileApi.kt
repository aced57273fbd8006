package com.GarvoZa.xunhuoapp.api.util

import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import retrofit2.http.GET
import retrofit2.http.Query

/** Direct upload: the server hands out a presigned URL for the object path, the bytes are PUT there. */
interface FileApi {

    @GET("/app-api/infra/file/presigned-url")
    suspend fun presignedUrl(
        @Query("path") path: String,
        @Query("expireMinutes") expireMinutes: Int,
    ): CommonResult<PresignedUrlResp?>
}
