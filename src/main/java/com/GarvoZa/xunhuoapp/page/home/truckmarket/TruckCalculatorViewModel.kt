/*
 * Holds the state behind a truck price calculator screen. It loads a vehicle detail and then
 * starts the necessary-fee and insurance-fee calculations from its minimum price. Every change
 * replaces the single UI state with a copy, and the load and fee work runs in coroutines on
 * viewModelScope, so fee results arrive in whatever order the repository calls finish. The three
 * fee methods share pendingFees, calculating and feeError. The ask-price methods only set or clear
 * askPriceDetail from the loaded detail.
 */
package com.GarvoZa.xunhuoapp.page.home.truckmarket

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.home.HomeRepository
import com.GarvoZa.xunhuoapp.api.home.InsuranceFeeList
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TruckCalculatorViewModel : ViewModel() {
    private val _ui = MutableStateFlow(TruckCalculatorUiState())
    val ui: StateFlow<TruckCalculatorUiState> = _ui.asStateFlow()

    // Number of fee calls still running; calculating stays true while any of them is.
    private var pendingFees = 0

    fun loadDetail(id: Long) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, loadError = null)
            
            // 加载基本详情
            val detailDeferred = async { HomeRepository.loadCarDetail(id) }
            val detail = detailDeferred.await()
            
            if (detail != null) {
                // askPriceDetail gets the fresh detail only when the ask-price view was already
                // open, so reloading never opens it by itself.
                _ui.value = _ui.value.copy(
                    loading = false,
                    detail = detail,
                    loadError = null,
                    askPriceDetail = if (_ui.value.askPriceDetail != null) detail else null
                )
                
                // 按最低价计算默认的必要花费费用，能耗含“电”按新能源计算
                detail.minPrice?.let { price ->
                    val priceInYuan = (price * 10000).toInt() // 转换为元
                    // minPrice is multiplied by 10000 and truncated, so 25.5 becomes 255000. An
                    // energyConsumption containing 电 selects NEW_ENERGY, and a null one counts as
                    // empty and selects FUEL. Both fee calls launch their own coroutines and do
                    // not hold up this one, and a null minPrice skips both.
                    calculateNecessaryFee(priceInYuan, operationType = "OPERATING", energyType = if ((detail.energyConsumption ?: "").contains("电")) "NEW_ENERGY" else "FUEL")
                }
                // 同时计算保险费用
                detail.minPrice?.let { price ->
                    val priceInYuan = (price * 10000).toInt() // 转换为元
                    // A null vehicleTypeStr falls back to 牵引车, not to the method's own 自卸车
                    // default.
                    calculateInsuranceFee(priceInYuan, vehicleType = detail.vehicleTypeStr ?: "牵引车", operationType = "OPERATING")
                }
            } else {
                // Clearing detail here makes openAskPrice do nothing until a later load succeeds.
                _ui.value = _ui.value.copy(
                    loading = false,
                    loadError = "加载失败",
                    detail = null,
                    askPriceDetail = null
                )
            }
        }
    }

    /**
     * 计算必要花费费用
     */
    fun calculateNecessaryFee(price: Int, operationType: String = "OPERATING", energyType: String = "FUEL") {
        viewModelScope.launch {
            // All three fee calls share calculating and feeError. calculating stays true until
            // every running call has finished, and a success keeps an error another call reported.
            pendingFees++
            _ui.value = _ui.value.copy(calculating = true, feeError = null)
            // Each start clears feeError, so an error survives only if it is reported after the
            // most recent call began.
            try {
                val necessaryFee = HomeRepository.loadNecessaryFee(price, operationType, energyType)
                // With the necessary and insurance calls both running, pendingFees is 2. The first
                // to finish drops it to 1 and calculating stays true. The second drops it to 0 and
                // sets calculating to false.
                _ui.value = _ui.value.copy(
                    calculating = --pendingFees > 0,
                    necessaryFee = necessaryFee,
                    feeError = if (necessaryFee == null) "必要花费计算失败" else _ui.value.feeError
                )
            } catch (e: Exception) {
                // A thrown exception still decrements the counter, so calculating can return to
                // false, and the exception message is kept in feeError.
                _ui.value = _ui.value.copy(
                    calculating = --pendingFees > 0,
                    feeError = "必要花费计算异常：${e.message}"
                )
            }
        }
    }
    
    /**
     * 计算保险费用
     */
    fun calculateInsuranceFee(price: Int, vehicleType: String = "自卸车", operationType: String = "OPERATING", insuranceLevelList: List<InsuranceFeeList> = emptyList()) {
        viewModelScope.launch {
            pendingFees++
            _ui.value = _ui.value.copy(calculating = true, feeError = null)
            try {
                // With the default empty insuranceLevelList, an empty list is passed straight to
                // the repository.
                val insuranceFee = HomeRepository.loadInsuranceFee(price, vehicleType, operationType, insuranceLevelList)
                _ui.value = _ui.value.copy(
                    calculating = --pendingFees > 0,
                    insuranceFee = insuranceFee,
                    feeError = if (insuranceFee == null) "保险费用计算失败" else _ui.value.feeError
                )
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(
                    calculating = --pendingFees > 0,
                    feeError = "保险费用计算异常：${e.message}"
                )
            }
        }
    }
    
    /**
     * 计算贷款费用
     */
    fun calculateLoanFee(downPaymentRatio: Double = 0.3, price: Int, installmentCount: Int = 36) {
        // loadDetail never starts this calculation, so it runs only when called directly, by
        // default with a 0.3 down payment and 36 installments.
        viewModelScope.launch {
            pendingFees++
            _ui.value = _ui.value.copy(calculating = true, feeError = null)
            try {
                val loanFee = HomeRepository.loadLoanFee(downPaymentRatio, price, installmentCount)
                _ui.value = _ui.value.copy(
                    calculating = --pendingFees > 0,
                    loanFee = loanFee,
                    feeError = if (loanFee == null) "贷款费用计算失败" else _ui.value.feeError
                )
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(
                    calculating = --pendingFees > 0,
                    feeError = "贷款费用计算异常：${e.message}"
                )
            }
        }
    }

    fun openAskPrice() {
        // Does nothing while no detail is loaded.
        _ui.value.detail?.let { d -> _ui.value = _ui.value.copy(askPriceDetail = d) }
    }

    fun closeAskPrice() {
        _ui.value = _ui.value.copy(askPriceDetail = null)
    }
    
    // 清除费用计算结果
    fun resetFeeCalculation() {
        // Leaves calculating and pendingFees untouched, so a call still running writes its result
        // after this reset.
        _ui.value = _ui.value.copy(
            necessaryFee = null,
            insuranceFee = null,
            loanFee = null,
            feeError = null
        )
    }
}
