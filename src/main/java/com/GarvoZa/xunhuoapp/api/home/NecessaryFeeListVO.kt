package com.GarvoZa.xunhuoapp.api.home

/**
 * 需要的费用列表
 */
data class NecessaryFeeListVO(
    /**
     * 费用类型
     */
    val feeType: String = "",
    val feeName: String = "",
    val description: String = "",

    val fee: Double = 0.0,
)
