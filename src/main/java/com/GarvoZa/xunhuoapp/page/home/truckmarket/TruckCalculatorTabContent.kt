/*
 * Chooses and renders one of three payment calculator composables for a given tab label, and wires
 * them to state that the caller owns. The class holds the view model, the navigation controller,
 * the insurance list and a set of State and MutableState holders. invoke reads their current
 * values and gives each child lambdas that write straight back into the same holders, so an edit
 * inside a child recomposes this content with the new value. Fee results, the detail and the
 * calculating flag are read from ui on each composition rather than copied. Every known tab needs
 * ui.value.detail to be non-null before it is rendered.
 */
package com.GarvoZa.xunhuoapp.page.home.truckmarket

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.api.home.InsuranceFeeList

/** Renders the calculator page of the selected payment tab inside the tab AnimatedContent. */
internal class TruckCalculatorTabContent(
    private val vm: TruckCalculatorViewModel,
    private val insuranceFeeList: SnapshotStateList<InsuranceFeeList>,
    private val nav: NavController,
    private val ui: State<TruckCalculatorUiState>,
    private val carPrice: MutableState<String>,
    private val isOperating: MutableState<Boolean>,
    private val isCommercialOperating: MutableState<Boolean>,
    private val cityDisplay: MutableState<String>,
    private val showCityPicker: MutableState<Boolean>,
    private val downPaymentPercent: MutableState<Int>,
    private val period: MutableState<Int>
) {
    /**
     * Reading ui.value, carPrice.value and the other holders inside this composable subscribes it
     * to them, so a change to any of those states recomposes the chosen tab with fresh arguments.
     */
    @Composable
    operator fun invoke(AnimatedContent: AnimatedContentScope, tab: String) {
        // Tab labels are matched by exact string, and any label other than the three below renders
        // nothing.
        when (tab) {
                        "贷款" -> {
                            // The !! throws a NullPointerException while the detail is unset, so
                            // this branch relies on the caller showing tabs only once ui holds a
                            // detail.
                            val d = ui.value.detail!!
                            // Only the loan page gets loanFee plus the down payment percent and
                            // period holders. As in the other two tabs, each on...Change lambda
                            // writes the new value into the caller's MutableState.
                            // onShowCityPicker only ever sets the flag to true and never clears it
                            // here.
                            LoanContent(
                                detail = d,
                                carPriceStr = carPrice.value,
                                onCarPriceChange = { carPrice.value = it },
                                isOperating = isOperating.value,
                                onIsOperatingChange = { isOperating.value = it },
                                onAskPrice = vm::openAskPrice,
                                necessaryFeeVo = ui.value.necessaryFee,
                                insuranceFeeVo = ui.value.insuranceFee,
                                loanFeeVo = ui.value.loanFee,
                                downPaymentPercent = downPaymentPercent.value,
                                onDownPaymentPercentChange = { downPaymentPercent.value = it },
                                period = period.value,
                                onPeriodChange = { period.value = it },
                                isCommercialOperating = isCommercialOperating.value,
                                onIsCommercialChange = { isCommercialOperating.value = it },
                                cityDisplay = cityDisplay.value,
                                onShowCityPicker = { showCityPicker.value = true },
                                insuranceFeeList = insuranceFeeList,
                                onInsuranceItemCheckedChange = { item, checked -> handleInsuranceItemCheck(insuranceFeeList, item, checked) },
                                onClickCar = { onClickCar(nav) },
                                feeCalculating = ui.value.calculating
                            )
                        }
                        "全款" -> {
                            // Same non-null precondition on detail as the loan branch.
                            val d = ui.value.detail!!
                            // Gets the loan page's arguments minus the loan fee, down payment and
                            // period, so this page neither reads nor changes those holders.
                            FullPaymentContent(
                                detail = d,
                                carPriceStr = carPrice.value,
                                onCarPriceChange = { carPrice.value = it },
                                isOperating = isOperating.value,
                                onIsOperatingChange = { isOperating.value = it },
                                onAskPrice = vm::openAskPrice,
                                necessaryFeeVo = ui.value.necessaryFee,
                                insuranceFeeVo = ui.value.insuranceFee,
                                isCommercialOperating = isCommercialOperating.value,
                                onIsCommercialChange = { isCommercialOperating.value = it },
                                cityDisplay = cityDisplay.value,
                                onShowCityPicker = { showCityPicker.value = true },
                                insuranceFeeList = insuranceFeeList,
                                onInsuranceItemCheckedChange = { item, checked -> handleInsuranceItemCheck(insuranceFeeList, item, checked) },
                                onClickCar = { onClickCar(nav) },
                                feeCalculating = ui.value.calculating
                            )
                        }
                        "换新" -> {
                            // Same non-null precondition on detail as the loan branch.
                            val d = ui.value.detail!!
                            // Receives exactly the same arguments as the full payment page, so the
                            // two tabs differ only in which composable renders them.
                            TradeInContent(
                                detail = d,
                                carPriceStr = carPrice.value,
                                onCarPriceChange = { carPrice.value = it },
                                isOperating = isOperating.value,
                                onIsOperatingChange = { isOperating.value = it },
                                onAskPrice = vm::openAskPrice,
                                necessaryFeeVo = ui.value.necessaryFee,
                                insuranceFeeVo = ui.value.insuranceFee,
                                isCommercialOperating = isCommercialOperating.value,
                                onIsCommercialChange = { isCommercialOperating.value = it },
                                cityDisplay = cityDisplay.value,
                                onShowCityPicker = { showCityPicker.value = true },
                                insuranceFeeList = insuranceFeeList,
                                onInsuranceItemCheckedChange = { item, checked -> handleInsuranceItemCheck(insuranceFeeList, item, checked) },
                                onClickCar = { onClickCar(nav) },
                                feeCalculating = ui.value.calculating
                            )
                        }
                        else -> {}
                    }
    }
}
