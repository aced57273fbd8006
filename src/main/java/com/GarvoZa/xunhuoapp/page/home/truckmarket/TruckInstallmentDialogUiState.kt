/*
 * State for the installment dialog, tracking the loaded detail separately from the loan-fee
 * calculation's own progress flag and error.
 */
package com.GarvoZa.xunhuoapp.page.home.truckmarket

import com.GarvoZa.xunhuoapp.api.home.LoanFeeVo
import com.GarvoZa.xunhuoapp.api.home.TradeCarQueryPriceVO

data class TruckInstallmentDialogUiState(
    val loading: Boolean = false,
    val detail: TradeCarQueryPriceVO? = null,
    val error: String? = null,
    /** 贷款费计算结果 */
    val loanFeeVo: LoanFeeVo? = null,
    val isCalculating: Boolean = false,
    val feeCalculateError: String? = null,
)
