package com.GarvoZa.xunhuoapp.api.home

/**
 * 车险费用列表
 */
data class InsuranceListFeeVO(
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
    val amountLevel: String? = null,
    /**
     * 金额
     */
    val fee: Double = 0.0,
    /**
     * 金额等级列表
     */
    val insuranceLevels: List<InsuranceLevel> = emptyList(),
)
