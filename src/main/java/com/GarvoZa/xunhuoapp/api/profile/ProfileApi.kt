/*
 * Retrofit endpoints of the profile area, each answering with a CommonResult whose data may be
 * null; ProfileRepository and HelpCenterRepository unwrap them through resultOf.
 */
package com.GarvoZa.xunhuoapp.api.profile

import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import retrofit2.http.GET

/** 个人中心：用户统计、未读消息数、帮助中心 */
interface ProfileApi {
    @GET("/app-api/member/user/statistics")
    suspend fun getUserStatistics(): CommonResult<UserStatisticsDTO?>

    @GET("/app-api/member/notify/unread-count")
    suspend fun getUnreadCount(): CommonResult<Long?>

    @GET("/app-api/system/help/list")
    suspend fun getHelpList(): CommonResult<List<HelpCatalogVO>?>
}
