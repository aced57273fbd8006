package com.GarvoZa.xunhuoapp.start.hotfix

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 热修补丁接口
 */
interface SystemAppPatchApi {

    /**
     * 获取补丁信息
     *
     * @param version 当前应用版本，用于查询补丁
     */
    @GET("/app-api/system/app/patch/get")
    suspend fun getPatch(
        @Query("version") version: String,
    ): ApiResp<SystemAppPatchVO>

}
