/*
 * Turns the profile statistics, unread-count and order-count requests into Kotlin Results. Each
 * public method hands its call and a fallback message to resultOf, which runs it on the IO
 * dispatcher and fails on a nonzero code, null data or a thrown exception.
 */
package com.GarvoZa.xunhuoapp.api.profile

import com.GarvoZa.xunhuoapp.api.ApiClient
import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import com.GarvoZa.xunhuoapp.api.trade.OrderCountDTO
import com.GarvoZa.xunhuoapp.api.trade.TradeOrderApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 个人中心数据：用户统计、未读消息数、订单数量 */
class ProfileRepository(
    private val api: ProfileApi = ApiClient.retrofit.create(ProfileApi::class.java),
    private val tradeApi: TradeOrderApi = ApiClient.tradeOrderApi
) {
    suspend fun getUserStatistics(): Result<UserStatisticsDTO> = resultOf("加载用户统计失败") { api.getUserStatistics() }

    suspend fun getUnreadCount(): Result<Long> = resultOf("获取未读数失败") { api.getUnreadCount() }

    suspend fun getOrderCount(): Result<OrderCountDTO> = resultOf("获取订单数量失败") { tradeApi.getOrderCount() }
}

/** A code other than 0, or no data, is a failure carrying the server's msg (or [failMsg]). */
internal suspend fun <T> resultOf(failMsg: String, request: suspend () -> CommonResult<out T?>): Result<T> =
    withContext(Dispatchers.IO) {
        // runCatching also turns network and parsing exceptions thrown by request into a failed
        // Result.
        runCatching {
            val resp = request()
            // Code 0 is the only success. For example, code 1 with msg null fails with failMsg.
            if (resp.code != 0) throw RuntimeException(resp.msg ?: failMsg)
            resp.data ?: throw RuntimeException(resp.msg ?: failMsg)
        }
    }
