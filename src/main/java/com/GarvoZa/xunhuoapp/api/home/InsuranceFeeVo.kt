/*
 * Insurance calculator result: total fee plus a per-line breakdown, defaulting to zero and empty.
 */
package com.GarvoZa.xunhuoapp.api.home

data class InsuranceFeeVo(
    val fee: Number = 0,
    val detailFeeVOList: List<InsuranceListFeeVO> = emptyList()
)
