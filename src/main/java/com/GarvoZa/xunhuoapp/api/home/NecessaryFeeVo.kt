/*
 * Pairs a fee total with its detail entries, defaulting to zero and an empty list.
 */
package com.GarvoZa.xunhuoapp.api.home

data class NecessaryFeeVo(
    val fee: Double = 0.0,
    val detailVOList: List<NecessaryFeeListVO> = emptyList()
)
