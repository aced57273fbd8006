/*
 * Fetches a loan fee from HomeRepository inside viewModelScope and publishes progress, result and
 * error through a read-only StateFlow. Each call starts its own coroutine, so overlapping calls
 * can finish out of order, and the last one to finish decides the state.
 */
package com.GarvoZa.xunhuoapp.page.home.truckmarket

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.GarvoZa.xunhuoapp.api.home.HomeRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 分期购车弹层对应的 ViewModel
 * - 默认首付比例 0.3 / 分期期数 36 期
 */
class TruckInstallmentDialogViewModel : ViewModel() {

    private val _ui = MutableStateFlow(TruckInstallmentDialogUiState())
    val ui: StateFlow<TruckInstallmentDialogUiState> = _ui.asStateFlow()

    /** 计算贷款费用 */
    fun calculateLoanFee(downPaymentRatio: Double = 0.3, price: Int, installmentCount: Int = 36) {
        viewModelScope.launch {
            // Sets the busy flag and clears any earlier error before the request, so the UI never
            // shows an old error while a new calculation is running.
            _ui.value = _ui.value.copy(isCalculating = true, feeCalculateError = null)
            try {
                val fee = HomeRepository.loadLoanFee(
                    downPaymentRatio = downPaymentRatio,
                    price = price,
                    installmentCount = installmentCount
                )
                // A null fee counts as failure: loanFeeVo becomes null and an error text is set.
                // On an exception the previous loanFeeVo is kept.
                _ui.value = _ui.value.copy(isCalculating = false, loanFeeVo = fee, feeCalculateError = if (fee == null) "贷款费用计算失败" else null)
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(isCalculating = false, feeCalculateError = "贷款费用计算异常：${e.message}")
            }
        }
    }
}
