/*
 * Shows one truck's details. A view model loads the record for the given id, and the screen
 * renders a card and a parameter table from it. Three bottom buttons either navigate to the
 * calculator route or ask the view model to open a dialog. The open dialog is held in the view
 * model's ui state as dialogType: the screen renders whichever dialog it names, and closing it
 * calls closeDialog. The installment dialog has its own view model, which it passes the minimum
 * price converted to a whole number. The other composables are internal so they can be reused
 * within the module.
 */
package com.GarvoZa.xunhuoapp.page.home.truckmarket

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.GarvoZa.xunhuoapp.R
import com.GarvoZa.xunhuoapp.api.home.TradeCarQueryPriceVO
import com.GarvoZa.xunhuoapp.utils.PriceFormatUtils
import unnamed.TruckAskPriceDialog

/** 货车详情：参数与环保等级；询底价、分期购车弹窗；进计算器。 */
@Composable
fun TruckDetailScreen(navController: NavController, truckId: Long) {
    val vm: TruckDetailViewModel = viewModel()
    val ui by vm.ui.collectAsState()
    // Keyed on truckId, so the load runs on first composition and again only if a different id is
    // passed; recomposition alone does not reload.
    LaunchedEffect(truckId) { vm.loadDetail(truckId) }

    Scaffold(topBar = { TruckTopBar("车辆详情") { navController.popBackStack() } }, containerColor = Color(0xFFF5F6FA)) { inner ->
        val d = ui.detail
        Box(Modifier.fillMaxSize().padding(inner)) {
            // Branch order matters. A loaded detail wins even while loading or error is also set,
            // so earlier content stays visible. The error text shows only when there is no detail
            // and no loading, and it falls back to an empty string.
            when {
                d != null -> Column(Modifier.fillMaxSize()) {
                    // weight(1f) gives the scrolling area the remaining height, so the action row
                    // below stays pinned to the bottom.
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        TruckCard(d)
                        // 环保等级：按配置 id 在「环保等级」分类中取名称，取不到时用详情自带的类型
                        val env = ui.envLevels.firstOrNull { it.id == d.environmentProtectionConfigId }?.catalogName
                            ?: d.environmentProtectionType
                        // ParamRows turns null or blank values into "--", so unset fields need no
                        // handling here.
                        ParamRows(
                            listOf(
                                "环保等级" to env, "品牌" to d.brandStr, "车辆类型" to d.vehicleTypeStr, "驱动形式" to d.driveForm,
                                "发动机" to d.engine, "变速箱" to d.gearbox, "轴距" to d.wheelbase, "后桥" to d.rearAxle,
                                "驾驶室" to d.cockpitType, "轮胎" to d.tireType, "油箱" to d.fuelTankCapacity,
                            )
                        )
                    }
                    Row(Modifier.fillMaxWidth().background(Color.White).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The same id is passed on as a query argument in the route string.
                        ActionButton("计算器", Modifier.weight(1f)) { navController.navigate("truck_calculator?id=$truckId") }
                        ActionButton("分期购车", Modifier.weight(1f)) { vm.openAskInstallment() }
                        ActionButton("询底价", Modifier.weight(1f)) { vm.openAskPrice() }
                    }
                }
                ui.loading -> Text("加载中…", Modifier.align(Alignment.Center), color = Color(0xFF666666))
                else -> Text(ui.error ?: "", Modifier.align(Alignment.Center), color = Color(0xFF666666))
            }
        }
    }

    // Dialogs are drawn outside the Scaffold and only once detail exists; before that, the early
    // return skips them even if dialogType is already set.
    val d = ui.detail ?: return
    when (ui.dialogType) {
        TruckDialogType.ASK_PRICE -> TruckAskPriceDialog(detail = d, nav = navController, onDismiss = { vm.closeDialog() })
        TruckDialogType.INSTALLMENT -> TruckInstallmentDialog(d) { vm.closeDialog() }
        null -> {}
    }
}

/** 分期购车：按最低价、首付 0.3、36 期试算贷款费用。 */
@Composable
private fun TruckInstallmentDialog(detail: TradeCarQueryPriceVO, onDismiss: () -> Unit) {
    val vm: TruckInstallmentDialogViewModel = viewModel()
    val ui by vm.ui.collectAsState()
    // minPrice is in units of ten thousand, matching the 万 on the card, so 25.5 is sent as 255000
    // and toInt drops any smaller fraction. If minPrice is null, no calculation is requested.
    // Keying on detail.id stops recomposition from recalculating.
    LaunchedEffect(detail.id) { detail.minPrice?.let { vm.calculateLoanFee(price = (it * 10000).toInt()) } }
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White).padding(16.dp)) {
            Text("分期购车", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF141E33))
            val fee = ui.loanFeeVo
            // isCalculating is checked first, so an earlier result is hidden while a new one
            // computes. With neither a result nor a calculation running, feeCalculateError or an
            // empty line is shown. The 30% and 36-period labels are display text only; the request
            // passes just the price.
            when {
                ui.isCalculating -> Text("计算中…", color = Color(0xFF84899F))
                fee != null -> ParamRows(
                    listOf(
                        "首付（30%）" to yuan(fee.downPaymentFee), "月供（36期）" to yuan(fee.monthlyInstallmentFee),
                        "利息" to yuan(fee.interestFee), "总还款" to yuan(fee.totalPayment),
                    )
                )
                else -> Text(ui.feeCalculateError ?: "", color = Color(0xFFFF4D4F))
            }
            ActionButton("知道了", Modifier.fillMaxWidth().padding(top = 12.dp), onDismiss)
        }
    }
}

@Composable
internal fun TruckTopBar(title: String, onBack: () -> Unit) {
    // Padding is applied before height, so the bar's content area is 44dp inside a 68dp box.
    Box(Modifier.fillMaxWidth().background(Color.White).padding(top = 24.dp).height(44.dp)) {
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
            Icon(painterResource(R.drawable.ic_back), contentDescription = "返回")
        }
        Text(title, Modifier.align(Alignment.Center), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF020202))
    }
}

/** 车辆卡片：首图、名称、编号、「x-y万」。 */
@Composable
internal fun TruckCard(d: TradeCarQueryPriceVO, trailing: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().background(Color.White).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // When fileUrls is null or empty, the model is null and no image loads. The 0.4 and 0.6
        // weights split the row between the image and the text.
        AsyncImage(
            model = d.fileUrls?.firstOrNull(), contentDescription = d.platform,
            modifier = Modifier.height(90.dp).weight(0.4f).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop,
        )
        Column(Modifier.weight(0.6f).padding(start = 12.dp)) {
            Text(d.platform.orEmpty(), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF141E33))
            Text(d.productCode.orEmpty(), fontSize = 12.sp, color = Color(0xFF84899F))
            // Each end is turned into a String, or null when missing, before formatPrice; what a
            // null produces is decided inside formatPrice.
            Text(
                "${com.GarvoZa.xunhuoapp.home.formatPrice(d.minPrice?.toString())}-${com.GarvoZa.xunhuoapp.home.formatPrice(d.maxPrice?.toString())}万",
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFFFF0100),
            )
            // trailing defaults to an empty slot, letting callers append content under the price.
            trailing()
        }
    }
}

@Composable
internal fun ParamRows(rows: List<Pair<String, String?>>) {
    Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp)) {
        rows.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text(label, Modifier.weight(1f), fontSize = 14.sp, color = Color(0xFF84899F))
                // takeIf keeps only non-blank values, so null, "" and whitespace-only text all
                // print "--".
                Text(value?.takeIf { it.isNotBlank() } ?: "--", fontSize = 14.sp, color = Color(0xFF141E33))
            }
        }
    }
}

@Composable
internal fun ActionButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier is applied first, so its weight or padding sits outside the 40dp
    // height. Clipping before background and clickable makes both the fill and the ripple follow
    // the rounded corners.
    Box(
        modifier.height(40.dp).clip(RoundedCornerShape(20.dp)).background(Color(0xFF23B6B0)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 14.sp) }
}

/** 金额（元）：千分位，整数去掉 .00；无值为 "--"。 */
internal fun yuan(v: Double?): String = v?.let { PriceFormatUtils.formatPriceWithThousandsSeparator(it.toString()) + "元" } ?: "--"
