/*
 * Truck purchase calculator whose three tabs share one form. The screen keeps the form inputs in
 * local state and loads the truck detail through TruckCalculatorViewModel. After each input change
 * it sends three fee calculations to the view model. Results come back in ui and are rendered by
 * LoanContent, FullPaymentContent or TradeInContent, all of which delegate to CalculatorPage. The
 * insurance checklist is seeded from the first insurance result and is itself an input to later
 * calculations. The first-payment total is the tab's own first payment plus the necessary fee and
 * the insurance fee.
 */
package com.GarvoZa.xunhuoapp.page.home.truckmarket

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.home.InsuranceFeeList
import com.GarvoZa.xunhuoapp.api.home.InsuranceFeeVo
import com.GarvoZa.xunhuoapp.api.home.LoanFeeVo
import com.GarvoZa.xunhuoapp.api.home.NecessaryFeeVo
import com.GarvoZa.xunhuoapp.api.home.TradeCarQueryPriceVO
import com.GarvoZa.xunhuoapp.page.home.HomeScreen.CityPickerBottomSheet
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import unnamed.TruckAskPriceDialog

/**
 * Tab labels, which also serve as the AnimatedContent target; the first one, 贷款, is selected on
 * entry.
 */
private val Tabs = listOf("贷款", "全款", "换新")

/** 购车计算器：贷款 / 全款 / 换新；必要花费、保险费用、贷款费用由服务端按输入试算。 */
@Composable
fun TruckCalculatorScreen(navController: NavController, truckId: Long) {
    val vm: TruckCalculatorViewModel = viewModel()
    val ui = vm.ui.collectAsState()
    val tab = remember { mutableStateOf(Tabs[0]) }
    val insuranceFeeList = remember { mutableStateListOf<InsuranceFeeList>() }
    val carPrice = remember { mutableStateOf("") }
    // Both usage toggles start as operating.
    val isOperating = remember { mutableStateOf(true) }
    val isCommercialOperating = remember { mutableStateOf(true) }
    val cityDisplay = remember { mutableStateOf("") }
    val showCityPicker = remember { mutableStateOf(false) }
    // A whole percent and a count of instalments. Each is highlighted only while it equals one of
    // the values offered in its OptionRow (10 to 50, and 12 to 60).
    val downPaymentPercent = remember { mutableStateOf(30) }
    val period = remember { mutableStateOf(36) }

    // Reloads the detail whenever truckId changes.
    LaunchedEffect(truckId) { vm.loadDetail(truckId) }
    // 车价默认取最低价（万元）；险种清单取首次保险试算返回的明细，默认全选；之后每次试算更新各险种金额，保留勾选
    LaunchedEffect(ui.value.detail) { ui.value.detail?.minPrice?.let { carPrice.value = it.toString() } }
    // Seeding happens only while the list is empty, so if the first result carries no detail list,
    // the next result seeds it. Later results update fees by insuranceType, and types not already
    // in the list are ignored.
    LaunchedEffect(ui.value.insuranceFee) {
        if (insuranceFeeList.isEmpty()) ui.value.insuranceFee?.detailFeeVOList?.forEach {
            insuranceFeeList.add(InsuranceFeeList(it.insuranceType, it.insuranceName, it.amountLevel, it.fee, true))
        } else ui.value.insuranceFee?.detailFeeVOList?.forEach { vo ->
            val i = insuranceFeeList.indexOfFirst { it.insuranceType == vo.insuranceType }
            if (i >= 0) insuranceFeeList[i] = insuranceFeeList[i].copy(fee = vo.fee)
        }
    }
    // 输入变化 300ms 后重新试算
    val inputs = listOf(carPrice.value, isOperating.value, isCommercialOperating.value, downPaymentPercent.value, period.value, insuranceFeeList.toList())
    // Any change to the inputs list restarts this effect, and the restart cancels a run still
    // waiting in delay(300), so quick typing ends in one calculation. toList() snapshots the
    // insurance list, so a checked or fee change counts as a new key. The detail is not a key; it
    // takes effect because loading it sets carPrice above.
    LaunchedEffect(inputs) {
        // With no detail, or with a price that does not parse (empty, or "1.2.3"), nothing is
        // calculated.
        val d = ui.value.detail ?: return@LaunchedEffect
        // The price is entered in units of ten thousand yuan and sent as whole yuan, rounded:
        // "25.5" becomes 255000.
        val price = ((carPrice.value.toDoubleOrNull() ?: return@LaunchedEffect) * 10000).roundToInt()
        delay(300)
        // Any energyConsumption text that contains 电 selects NEW_ENERGY; a missing value counts as
        // FUEL.
        val energyType = if ((d.energyConsumption ?: "").contains("电")) "NEW_ENERGY" else "FUEL"
        vm.calculateNecessaryFee(price, if (isOperating.value) "OPERATING" else "NON_OPERATING", energyType)
        // A null vehicle type falls back to 牵引车. The three calculations are called in this order:
        // necessary, insurance, loan.
        vm.calculateInsuranceFee(price, d.vehicleTypeStr ?: "牵引车", if (isCommercialOperating.value) "OPERATING" else "NON_OPERATING", insuranceFeeList.toList())
        // The percent becomes a fraction: 30 is sent as 0.3.
        vm.calculateLoanFee(downPaymentPercent.value / 100.0, price, period.value)
    }

    Scaffold(topBar = { TruckTopBar("购车计算器") { navController.popBackStack() } }, containerColor = Color(0xFFF5F6FA)) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            // Until the detail arrives, a loading text or the load error replaces the page; the
            // error text is blank when there is none.
            if (ui.value.detail == null) {
                Text(if (ui.value.loading) "加载中…" else ui.value.loadError.orEmpty(), Modifier.align(Alignment.Center), color = Color(0xFF666666))
            } else Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().background(Color.White)) {
                    Tabs.forEach { t ->
                        Text(
                            t, Modifier.weight(1f).clickable { tab.value = t }.padding(vertical = 12.dp),
                            color = if (t == tab.value) Color(0xFF23B6B0) else Color(0xFF141E33),
                            fontWeight = if (t == tab.value) FontWeight.SemiBold else FontWeight.Normal, fontSize = 15.sp,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        )
                    }
                }
                // Builds one composable that receives the AnimatedContent scope and a tab label,
                // so switching tabs animates between its output for each label.
                val content = TruckCalculatorTabContent(
                    vm, insuranceFeeList, navController, ui, carPrice, isOperating, isCommercialOperating,
                    cityDisplay, showCityPicker, downPaymentPercent, period,
                )
                // weight(1f) bounds the content to the height left under the tab row, which the
                // scrolling page inside it needs.
                AnimatedContent(tab.value, Modifier.weight(1f), label = "calculatorTab") { content(this, it) }
            }
        }
    }

    // The chosen city only changes cityDisplay. It is not part of the recalculation inputs, so
    // picking a city recalculates no fee.
    CityPickerBottomSheet(
        visible = showCityPicker.value,
        currentCity = cityDisplay.value,
        onCitySelected = { cityDisplay.value = it; showCityPicker.value = false },
        onDismiss = { showCityPicker.value = false },
    )
    // The ask-price dialog shows whenever the view model holds a detail for it; onDismiss calls
    // closeAskPrice.
    ui.value.askPriceDetail?.let { TruckAskPriceDialog(detail = it, nav = navController, onDismiss = { vm.closeAskPrice() }) }
}

/** 勾选或取消一个险种：按险种类型替换清单中的那一项。 */
internal fun handleInsuranceItemCheck(list: SnapshotStateList<InsuranceFeeList>, item: InsuranceFeeList, checked: Boolean) {
    // Matches by insuranceType and writes a copy of the passed item with the new flag; an unknown
    // type changes nothing. The changed list alters the calculation inputs, so a new calculation
    // follows.
    val i = list.indexOfFirst { it.insuranceType == item.insuranceType }
    if (i >= 0) list[i] = item.copy(checked = checked)
}

/** 换车：以计算器来源打开货车市场，选中的车回到新的计算器页。 */
internal fun onClickCar(nav: NavController) {
    // Only navigates; the current calculator page is not closed here.
    nav.navigate("truck_market?sourceType=1")
}

/**
 * Loan tab. Its first payment is the downPaymentFee from the loan result, so the total stays empty
 * until that result arrives; the plan rows go into the extra slot.
 */
@Composable
internal fun LoanContent(
    detail: TradeCarQueryPriceVO, carPriceStr: String, onCarPriceChange: (String) -> Unit,
    isOperating: Boolean, onIsOperatingChange: (Boolean) -> Unit, onAskPrice: () -> Unit,
    necessaryFeeVo: NecessaryFeeVo?, insuranceFeeVo: InsuranceFeeVo?, loanFeeVo: LoanFeeVo?,
    downPaymentPercent: Int, onDownPaymentPercentChange: (Int) -> Unit, period: Int, onPeriodChange: (Int) -> Unit,
    isCommercialOperating: Boolean, onIsCommercialChange: (Boolean) -> Unit, cityDisplay: String, onShowCityPicker: () -> Unit,
    insuranceFeeList: List<InsuranceFeeList>, onInsuranceItemCheckedChange: (InsuranceFeeList, Boolean) -> Unit,
    onClickCar: () -> Unit, feeCalculating: Boolean,
) = CalculatorPage(
    detail, carPriceStr, onCarPriceChange, isOperating, onIsOperatingChange, onAskPrice, necessaryFeeVo, insuranceFeeVo,
    isCommercialOperating, onIsCommercialChange, cityDisplay, onShowCityPicker, insuranceFeeList, onInsuranceItemCheckedChange,
    onClickCar, feeCalculating, firstPayment = loanFeeVo?.downPaymentFee,
) {
    Section("贷款方案")
    // The option lists are fixed, so a current value that is not in a list leaves every option in
    // that row unhighlighted.
    OptionRow("首付比例", listOf(10, 20, 30, 40, 50), downPaymentPercent, { "$it%" }, onDownPaymentPercentChange)
    OptionRow("还款期数", listOf(12, 24, 36, 48, 60), period, { "${it}期" }, onPeriodChange)
    ParamRows(
        listOf(
            "首付" to yuan(loanFeeVo?.downPaymentFee), "月供" to yuan(loanFeeVo?.monthlyInstallmentFee),
            "利息" to yuan(loanFeeVo?.interestFee), "总还款" to yuan(loanFeeVo?.totalPayment),
        )
    )
}

/**
 * Full-payment tab. Its first payment is the typed price times 10000, so "30" gives 300000.0; a
 * price that does not parse leaves the total empty.
 */
@Composable
internal fun FullPaymentContent(
    detail: TradeCarQueryPriceVO, carPriceStr: String, onCarPriceChange: (String) -> Unit,
    isOperating: Boolean, onIsOperatingChange: (Boolean) -> Unit, onAskPrice: () -> Unit,
    necessaryFeeVo: NecessaryFeeVo?, insuranceFeeVo: InsuranceFeeVo?,
    isCommercialOperating: Boolean, onIsCommercialChange: (Boolean) -> Unit, cityDisplay: String, onShowCityPicker: () -> Unit,
    insuranceFeeList: List<InsuranceFeeList>, onInsuranceItemCheckedChange: (InsuranceFeeList, Boolean) -> Unit,
    onClickCar: () -> Unit, feeCalculating: Boolean,
) = CalculatorPage(
    detail, carPriceStr, onCarPriceChange, isOperating, onIsOperatingChange, onAskPrice, necessaryFeeVo, insuranceFeeVo,
    isCommercialOperating, onIsCommercialChange, cityDisplay, onShowCityPicker, insuranceFeeList, onInsuranceItemCheckedChange,
    onClickCar, feeCalculating, firstPayment = carPriceStr.toDoubleOrNull()?.times(10000),
)

/**
 * Trade-in tab. It uses the same first payment as full payment and puts a note in the extra slot.
 */
@Composable
internal fun TradeInContent(
    detail: TradeCarQueryPriceVO, carPriceStr: String, onCarPriceChange: (String) -> Unit,
    isOperating: Boolean, onIsOperatingChange: (Boolean) -> Unit, onAskPrice: () -> Unit,
    necessaryFeeVo: NecessaryFeeVo?, insuranceFeeVo: InsuranceFeeVo?,
    isCommercialOperating: Boolean, onIsCommercialChange: (Boolean) -> Unit, cityDisplay: String, onShowCityPicker: () -> Unit,
    insuranceFeeList: List<InsuranceFeeList>, onInsuranceItemCheckedChange: (InsuranceFeeList, Boolean) -> Unit,
    onClickCar: () -> Unit, feeCalculating: Boolean,
) = CalculatorPage(
    detail, carPriceStr, onCarPriceChange, isOperating, onIsOperatingChange, onAskPrice, necessaryFeeVo, insuranceFeeVo,
    isCommercialOperating, onIsCommercialChange, cityDisplay, onShowCityPicker, insuranceFeeList, onInsuranceItemCheckedChange,
    onClickCar, feeCalculating, firstPayment = carPriceStr.toDoubleOrNull()?.times(10000),
) { Section("以旧换新：旧车估值以门店评估为准") }

/** 三个页签共用的页面：车辆、车价、营运、上牌城市、[extra]、必要花费、保险清单、首次支付合计。 */
@Composable
private fun CalculatorPage(
    detail: TradeCarQueryPriceVO, carPriceStr: String, onCarPriceChange: (String) -> Unit,
    isOperating: Boolean, onIsOperatingChange: (Boolean) -> Unit, onAskPrice: () -> Unit,
    necessaryFeeVo: NecessaryFeeVo?, insuranceFeeVo: InsuranceFeeVo?,
    isCommercialOperating: Boolean, onIsCommercialChange: (Boolean) -> Unit, cityDisplay: String, onShowCityPicker: () -> Unit,
    insuranceFeeList: List<InsuranceFeeList>, onInsuranceItemCheckedChange: (InsuranceFeeList, Boolean) -> Unit,
    onClickCar: () -> Unit, feeCalculating: Boolean, firstPayment: Double?,
    extra: @Composable () -> Unit = {},
) {
    // The page scrolls itself, which relies on the bounded height given by the weight around
    // AnimatedContent.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TruckCard(detail) {
            Row {
                Text("换车", Modifier.clickable(onClick = onClickCar).padding(end = 16.dp, top = 4.dp), color = Color(0xFF23B6B0))
                Text("询底价", Modifier.clickable(onClick = onAskPrice).padding(top = 4.dp), color = Color(0xFF23B6B0))
            }
        }
        Row(Modifier.fillMaxWidth().background(Color.White).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("裸车价（万元）", Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF141E33))
            // Only digits and '.' survive typing, so "12.5万" becomes "12.5". Several dots can
            // still get through; the value then fails to parse and recalculation is skipped.
            BasicTextField(
                carPriceStr, { v -> onCarPriceChange(v.filter { it.isDigit() || it == '.' }) }, Modifier.width(100.dp),
                textStyle = TextStyle(fontSize = 15.sp, color = Color(0xFFFF0100)), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
        OptionRow("车辆用途", listOf(true, false), isOperating, { if (it) "营运" else "非营运" }, onIsOperatingChange)
        Row(Modifier.fillMaxWidth().background(Color.White).clickable(onClick = onShowCityPicker).padding(12.dp)) {
            Text("上牌城市", Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF141E33))
            Text(cityDisplay.ifBlank { "请选择" }, fontSize = 14.sp, color = Color(0xFF84899F))
        }
        extra()
        Section("必要花费 " + yuan(necessaryFeeVo?.fee))
        ParamRows(necessaryFeeVo?.detailVOList.orEmpty().map { it.feeName to yuan(it.fee) })
        Section("商业保险 " + yuan(insuranceFeeVo?.fee?.toDouble()))
        OptionRow("保险类型", listOf(true, false), isCommercialOperating, { if (it) "营运" else "非营运" }, onIsCommercialChange)
        // Tapping a row reports the opposite of its current flag. The fee shown is the last one
        // the insurance calculation returned for that type.
        insuranceFeeList.forEach { item ->
            Row(
                Modifier.fillMaxWidth().background(Color.White).clickable { onInsuranceItemCheckedChange(item, !item.checked) }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painterResource(if (item.checked) R.drawable.ic_checked_small else R.drawable.ic_unchecked_small),
                    contentDescription = if (item.checked) "已选择" else "未选择", Modifier.size(16.dp), tint = Color.Unspecified,
                )
                Text(item.insuranceName, Modifier.weight(1f).padding(start = 8.dp), fontSize = 14.sp, color = Color(0xFF141E33))
                Text(yuan(item.fee), fontSize = 14.sp, color = Color(0xFF84899F))
            }
        }
        // Total = first payment + necessary fee + insurance fee, with a missing fee counting as 0:
        // 300000 + 15000 + 8000 gives 323000. With no first payment the total is null.
        val total = firstPayment?.let { it + (necessaryFeeVo?.fee ?: 0.0) + (insuranceFeeVo?.fee?.toDouble() ?: 0.0) }
        // While feeCalculating is true, the label shows 计算中… instead of a total.
        Section(if (feeCalculating) "计算中…" else "首次支付合计 " + yuan(total))
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Section(title: String) {
    Text(title, Modifier.fillMaxWidth().padding(12.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF141E33))
}

@Composable
private fun <T> OptionRow(label: String, options: List<T>, selected: T, text: (T) -> String, onPick: (T) -> Unit) {
    Row(Modifier.fillMaxWidth().background(Color.White).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF141E33))
        options.forEach { o ->
            Text(
                text(o), Modifier.clickable { onPick(o) }.padding(horizontal = 6.dp),
                color = if (o == selected) Color(0xFF23B6B0) else Color(0xFF84899F), fontSize = 14.sp,
            )
        }
    }
}
