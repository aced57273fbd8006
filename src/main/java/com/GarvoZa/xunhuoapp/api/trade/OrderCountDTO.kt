package com.GarvoZa.xunhuoapp.api.trade

/**
 * 订单数量 DTO：GET /app-api/trade/order/get-count
 */
data class OrderCountDTO(
    val unpaidCount: Int? = null,
    val undeliveredCount: Int? = null,
    val deliveredCount: Int? = null,
    val afterSaleCount: Int? = null
)
