package com.GarvoZa.xunhuoapp.api.trade

import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import retrofit2.http.GET

/**
 * 交易订单相关 API
 */
interface TradeOrderApi {
    /**
     * 获取订单数量（各类订单状态数量）
     */
    @GET("/app-api/trade/order/get-count")
    suspend fun getOrderCount(): CommonResult<OrderCountDTO>
}
