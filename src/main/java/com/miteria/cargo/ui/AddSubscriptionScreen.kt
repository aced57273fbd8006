/*
 * Edits a subscribed route kept in ViewModelSubscription as tmpSubscribedRoute. The screen
 * collects that draft, and every control builds a changed copy and writes it back with
 * updateTmpSubscribedRoute, so the only state held here is which region picker is open.
 * Multi-choice fields are stored in the route as comma-joined strings: they are split for display
 * and joined again on change. Save chooses update or create by whether a subscription id was
 * passed, delete is offered only when editing, and both leave the screen only on success.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.miteria.cargo.base.CargoConst
import com.miteria.cargo.base.Title
import com.miteria.cargo.data.SubscribedRoute
import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.viewmodel.ViewModelSubscription

/**
 * 新增 / 修改订阅路线 on the view model's draft route (loaded before navigating here): both ends,
 * usage types, lengths, models, price and notification types; 保存 sends task/new, 删除 task/delete.
 */
@Composable
fun AddSubscriptionScreen(
    navController: NavHostController,
    viewModel: ViewModelSubscription,
    subscriptionId: String?,
    onShowToast: (String) -> Unit
) {
    // The draft is read from the view model rather than remembered here, so edits are held in the
    // view model and not in this composable.
    val route by viewModel.tmpSubscribedRoute.collectAsState()
    // A null or blank id means a new route; the title, the 删除 button and the choice of save call
    // all follow this flag.
    val isEdit = !subscriptionId.isNullOrBlank()
    // Null while no region picker is open, otherwise "FROM" or "TO"; the same value is passed to
    // RegionPickerScreen as selectionType.
    var picker by remember { mutableStateOf<String?>(null) }
    // update applies block to the route as last collected from the view model and pushes the
    // result back as the new draft.
    fun update(block: (SubscribedRoute) -> SubscribedRoute) = viewModel.updateTmpSubscribedRoute(block(route))
    // Empty pieces are dropped, so an empty string gives an empty list rather than [""]. Example:
    // "a,,b" gives [a, b].
    fun split(s: String) = s.split(",").filter { it.isNotEmpty() }

    Box {
        Column(Modifier.fillMaxSize().background(CargoColors.COLOR_FFF5F6FA).windowInsetsPadding(WindowInsets.systemBars)) {
            Title(navController, if (isEdit) "修改订阅路线" else "新增订阅路线")
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp)
                    .background(Color.White, RoundedCornerShape(8.dp)).padding(12.dp)
            ) {
                // When the city is 全省, the province is shown instead, so a whole-province pick
                // displays the province name.
                AddressSelection(
                    fromLocation = if (route.fromCity == "全省") route.fromProvince else route.fromCity,
                    toLocation = if (route.toCity == "全省") route.toProvince else route.toCity,
                    onFromClick = { picker = "FROM" },
                    onToClick = { picker = "TO" },
                    onSwap = {
                        update {
                            // All three levels of each end move together, so province, city and
                            // district are never mixed between the two ends.
                            it.copy(
                                fromProvince = it.toProvince, fromCity = it.toCity, fromDistrict = it.toDistrict,
                                toProvince = it.fromProvince, toCity = it.fromCity, toDistrict = it.fromDistrict
                            )
                        }
                    },
                    forTruck = true
                )
                Spacer(Modifier.height(16.dp))
                FilterSection("用车类型", "可多选", CargoConst.VEHICLE_USAGE_TYPES, split(route.cargoTypes), { sel ->
                    update { it.copy(cargoTypes = sel.joinToString(",")) }
                })
                Spacer(Modifier.height(16.dp))
                FilterSection("车长", "可多选", CargoConst.CAR_LENGTH_OPTIONS, split(route.carLens), { sel ->
                    update { it.copy(carLens = sel.joinToString(",")) }
                })
                Spacer(Modifier.height(16.dp))
                FilterSection("车型", "可多选", CargoConst.CAR_MODELS, split(route.carModels), { sel ->
                    update { it.copy(carModels = sel.joinToString(",")) }
                })
                Spacer(Modifier.height(16.dp))
                // A blank goodsPriceType is shown as 无要求, and clearing the single choice stores
                // 无要求 rather than a blank.
                FilterSection("运费", "单选", listOf("无要求", "单价", "总价"), listOf(route.goodsPriceType.ifBlank { "无要求" }), { sel ->
                    update { it.copy(goodsPriceType = sel.firstOrNull() ?: "无要求") }
                }, SelectionMode.Single)
                // The price row appears only for 单价 or 总价. Switching back to 无要求 hides it but
                // leaves goodsPrice in the draft unchanged.
                if (route.goodsPriceType == "单价" || route.goodsPriceType == "总价") {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        Modifier.fillMaxWidth().height(40.dp).background(CargoColors.COLOR_FFF8FAFB, RoundedCornerShape(100))
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(if (route.goodsPriceType == "单价") "单价不低于￥" else "总价不低于￥", color = CargoColors.COLOR_FF4B4A4E, fontSize = 14.sp)
                        // Any edit containing a character other than a digit or a dot is dropped,
                        // so the field keeps its old text. Example: typing "12a" after "12" leaves
                        // "12".
                        BasicTextField(
                            route.goodsPrice,
                            { v -> if (v.all { c -> c.isDigit() || c == '.' }) update { it.copy(goodsPrice = v) } },
                            Modifier.weight(1f),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            textStyle = TextStyle(color = CargoColors.COLOR_FF323232, fontSize = 14.sp)
                        )
                        // The unit follows the label: 元/公里 for 单价 and 元 for 总价.
                        Text(if (route.goodsPriceType == "单价") "元/公里" else "元", color = CargoColors.COLOR_FF4B4A4E, fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(16.dp))
                FilterSection("通知方式", "可多选", CargoConst.NOTIFICATION_TYPES, split(route.notificationTypes), { sel ->
                    update { it.copy(notificationTypes = sel.joinToString(",")) }
                })
            }
            Row(Modifier.fillMaxWidth().padding(16.dp)) {
                if (isEdit) {
                    SubscriptionButton("删除", CargoColors.COLOR_FFF3F5F7, CargoColors.COLOR_FF2A2A2A, Modifier.weight(1f)) {
                        // Deletes the saved entry with this route's id when subscribedRoutes has
                        // one, and otherwise the draft itself. The screen closes only when the
                        // result is true.
                        viewModel.deleteSubscription(viewModel.subscribedRoutes.value.find { it.id == route.id } ?: route) { ok ->
                            onShowToast(if (ok) "删除成功" else "删除失败")
                            if (ok) navController.popBackStack()
                        }
                    }
                    Spacer(Modifier.width(18.dp))
                }
                SubscriptionButton("保存", CargoColors.COLOR_FF23B6B0, Color.White, Modifier.weight(1f)) {
                    // A failure shows the view model's message, or 保存失败 when that message is
                    // blank; only success pops back.
                    val done: (Boolean, String) -> Unit = { ok, message ->
                        onShowToast(if (ok) "保存成功" else message.ifBlank { "保存失败" })
                        if (ok) navController.popBackStack()
                    }
                    if (isEdit) viewModel.updateSubscription(route, done) else viewModel.createSubscription(route, done)
                }
            }
        }
        // The region picker is composed after the form inside the Box and stays while picker is
        // set.
        picker?.let { type ->
            val from = type == "FROM"
            // The picker opens on the current province, city and district of the end being edited.
            RegionPickerScreen(
                initialProvince = if (from) route.fromProvince else route.toProvince,
                initialCity = if (from) route.fromCity else route.toCity,
                initialDistrict = if (from) route.fromDistrict else route.toDistrict,
                selectionType = type,
                onSelect = { r ->
                    update {
                        // Null levels from the picker are stored as empty strings, so the draft
                        // gets no null from here; all three levels are replaced together.
                        if (from) it.copy(fromProvince = r.province ?: "", fromCity = r.city ?: "", fromDistrict = r.district ?: "")
                        else it.copy(toProvince = r.province ?: "", toCity = r.city ?: "", toDistrict = r.district ?: "")
                    }
                    picker = null
                },
                onClear = {
                    update {
                        // Clearing empties all three levels of that end only; the other end is
                        // kept.
                        if (from) it.copy(fromProvince = "", fromCity = "", fromDistrict = "")
                        else it.copy(toProvince = "", toCity = "", toDistrict = "")
                    }
                    picker = null
                },
                onDismiss = { picker = null }
            )
        }
    }
}

/**
 * Rounded button used for 删除 and 保存; its width comes from the caller's modifier, which gives each
 * button weight 1.
 */
@Composable
private fun SubscriptionButton(text: String, background: Color, color: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.height(45.dp).background(background, RoundedCornerShape(45.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(text, color = color, fontSize = 16.sp) }
}
