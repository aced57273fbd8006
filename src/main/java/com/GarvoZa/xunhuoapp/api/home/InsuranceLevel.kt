package com.GarvoZa.xunhuoapp.api.home

/**
 * 车险金额等级
 */
data class InsuranceLevel(
    /**
     * 险种类型编码
     */
    val insuranceType: String = "",
    /**
     * 险种名称
     */
    val insuranceName: String = "",
    /**
     * 描述信息
     */
    val description: String = "",
    /**
     * 金额等级编码
     */
    val amountLevel: String = "",
    /**
     * 基准费用
     */
    val baseFee: Number = 0,
)
