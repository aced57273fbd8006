package com.GarvoZa.xunhuoapp.api.home

/**
 * 还款金额计算请求参数
 */
data class LoanFeeReq(
    /**
     * 首付比例
     */
    val downPaymentRatio: Double = 0.0,
    /**
     * 价格
     */
    val price: Int = 0,
    /**
     * 分期期数
     */
    val installmentCount: Int = 0,
)
