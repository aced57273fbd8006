package com.GarvoZa.xunhuoapp.api.home

/**
 * 还款金额计算响应
 */
data class LoanFeeVo(
    /**
     * 首付金额
     */
    val downPaymentFee: Double? = null,
    /**
     * 首付比例
     */
    val downPaymentRatio: Double? = null,
    /**
     * 分期期数
     */
    val installmentCount: Long? = null,
    /**
     * 利息费用
     */
    val interestFee: Double? = null,
    /**
     * 月供金额
     */
    val monthlyInstallmentFee: Double? = null,
    /**
     * 详细还款计划
     */
    val plans: List<RepaymentPlan>? = null,
    /**
     * 利率
     */
    val rate: Double? = null,
    /**
     * 总还款金额
     */
    val totalPayment: Double? = null,
)
