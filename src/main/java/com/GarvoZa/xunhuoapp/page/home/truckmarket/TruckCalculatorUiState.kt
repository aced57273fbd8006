package com.GarvoZa.xunhuoapp.page.home.truckmarket

import com.GarvoZa.xunhuoapp.api.home.InsuranceFeeVo
import com.GarvoZa.xunhuoapp.api.home.LoanFeeVo
import com.GarvoZa.xunhuoapp.api.home.NecessaryFeeVo
import com.GarvoZa.xunhuoapp.api.home.TradeCarQueryPriceVO

/**
 * 卡车计算器：加载状态、车辆详情、及费用计算结果。
 */
data class TruckCalculatorUiState(
    val loading: Boolean = false,
    val detail: TradeCarQueryPriceVO? = null,
    val loadError: String? = null,
    // 询价获取到的详情
    val askPriceDetail: TradeCarQueryPriceVO? = null,

    // 费用计算返回的费用表
    val necessaryFee: NecessaryFeeVo? = null,
    val insuranceFee: InsuranceFeeVo? = null,
    val loanFee: LoanFeeVo? = null,

    val calculating: Boolean = false,
    val feeError: String? = null,
)
