/*
 * Edits one vehicle as local Compose state and hands it to ViewModelVehicle only on save. The
 * starting value is the matching entry of the view model's vehicles list, or an empty Vehicle when
 * the id is blank or not found. Each row writes a new copy back into that state through the plate
 * picker, the name field or one of the sheets in vehicleSheets. Two flags decide which overlay is
 * open: showPlate for the plate picker and sheet for the selection sheet. Each is cleared when its
 * dialog reports a choice or is dismissed.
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
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.miteria.cargo.base.CargoConst
import com.miteria.cargo.base.Title
import com.miteria.cargo.base.VehicleConst
import com.miteria.cargo.data.Vehicle
import com.miteria.cargo.dialog.LicensePlatePickerDialog
import com.miteria.cargo.dialog.SelectionDialog
import com.miteria.cargo.extensions.showToast
import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.viewmodel.ViewModelVehicle

/** One selection sheet of the vehicle form: its title, options and the field it sets. */
private class VehicleSheet(val title: String, val options: List<String>, val get: (Vehicle) -> String, val set: (Vehicle, String) -> Vehicle)

/**
 * The length and model sheets drop the first entry of the shared lists. For length, the getter
 * adds the unit back for display and the setter strips it. Example: carLength "9.6" shows as "9.6"
 * plus CAR_LEN_UNIT, while a blank carLength gives "" so VehicleField shows its placeholder
 * instead of a lone unit.
 */
private val vehicleSheets = listOf(
    // lengths are kept in metres without the unit, as the filter's 我的车长 and the list card read them
    VehicleSheet("车长", CargoConst.CAR_LENGTH_OPTIONS.drop(1), { it.carLength.ifBlank { null }?.plus(CargoConst.CAR_LEN_UNIT).orEmpty() }) { v, s ->
        v.copy(carLength = s.removeSuffix(CargoConst.CAR_LEN_UNIT))
    },
    VehicleSheet("车型", CargoConst.CAR_MODELS.drop(1), { it.carModel }) { v, s -> v.copy(carModel = s) },
    VehicleSheet("轴数", VehicleConst.AXLE_OPTIONS, { it.axleCount }) { v, s -> v.copy(axleCount = s) },
    VehicleSheet("载重(吨)", VehicleConst.LOAD_OPTIONS, { it.loadCapacity }) { v, s -> v.copy(loadCapacity = s) },
    VehicleSheet("体积(方)", VehicleConst.VOLUME_OPTIONS, { it.volume }) { v, s -> v.copy(volume = s) },
)

/** 添加车辆 / 编辑车辆: the plate from the plate picker, the name, and the sheets; 保存 sends car/new. */
@Composable
fun AddEditVehicleScreen(navController: NavHostController, viewModel: ViewModelVehicle, vehicleId: String = "") {
    // remember has no keys, so the list is read once: later changes to viewModel.vehicles do not
    // overwrite edits in progress. An id that is blank or absent from the list starts from a
    // default Vehicle().
    var vehicle by remember {
        mutableStateOf(viewModel.vehicles.value.find { it.id == vehicleId } ?: Vehicle())
    }
    var showPlate by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf<VehicleSheet?>(null) }
    Box {
        Column(Modifier.fillMaxSize().background(Color.White).windowInsetsPadding(WindowInsets.systemBars)) {
            // A blank id means add and anything else means edit; the same test picks addVehicle or
            // updateVehicle on save.
            Title(navController, if (vehicleId.isBlank()) "添加车辆" else "编辑车辆")
            Column(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                VehicleField("车牌号", vehicle.licensePlate, "请选择车牌号") { showPlate = true }
                Row(Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("车辆名称", color = CargoColors.COLOR_FF323232, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // Each keystroke replaces the whole vehicle with a copy, so the name and the
                    // picked fields live in one state value.
                    BasicTextField(
                        vehicle.name,
                        { vehicle = vehicle.copy(name = it) },
                        Modifier.weight(2f),
                        singleLine = true,
                        textStyle = TextStyle(color = CargoColors.COLOR_FF323232, fontSize = 15.sp, textAlign = TextAlign.End),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.CenterEnd) {
                                // The hint is drawn in the same box as the field's text and only
                                // while the name is empty.
                                if (vehicle.name.isEmpty()) Text("请输入车辆名称", color = CargoColors.COLOR_FFB2B2B5, fontSize = 15.sp)
                                inner()
                            }
                        }
                    )
                }
                HorizontalDivider(color = CargoColors.COLOR_FFF4F4F4)
                // One row per sheet; a tap stores that sheet, which opens the selection dialog
                // composed further down.
                vehicleSheets.forEach { s -> VehicleField(s.title, s.get(vehicle), "请选择") { sheet = s } }
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .height(46.dp)
                    .background(CargoColors.COLOR_FF23B6B0, RoundedCornerShape(46.dp))
                    .clickable {
                        // Only success shows 保存成功 and leaves the screen; a failure shows the view
                        // model's message and keeps the form as it is.
                        val done: (String, Boolean) -> Unit = { message, ok ->
                            if (ok) {
                                showToast("保存成功")
                                navController.popBackStack()
                            } else showToast(message)
                        }
                        // Both branches receive the whole edited copy and the same callback.
                        if (vehicleId.isBlank()) viewModel.addVehicle(vehicle, done) else viewModel.updateVehicle(vehicle, done)
                    },
                contentAlignment = Alignment.Center
            ) { Text("保存", color = Color.White, fontSize = 16.sp) }
        }
        sheet?.let { s ->
            SelectionDialog(s.title, { sheet = null }, true) {
                // Single mode with the current value preselected. An empty pick stores an empty
                // string, and any pick closes the sheet.
                SelectableTagRow(s.options, listOf(s.get(vehicle)), { picked ->
                    vehicle = s.set(vehicle, picked.firstOrNull() ?: "")
                    sheet = null
                }, SelectionMode.Single)
            }
        }
        if (showPlate) {
            // The picker starts from the current plate. A confirmed plate replaces it; a cancel
            // only closes the picker.
            LicensePlatePickerDialog(vehicle.licensePlate, { plate ->
                vehicle = vehicle.copy(licensePlate = plate)
                showPlate = false
            }, { showPlate = false })
        }
    }
}

/**
 * One tappable form row with a title, then the value or a grey placeholder, then a chevron, with a
 * divider below. Whitespace-only values count as blank and show the placeholder.
 */
@Composable
private fun VehicleField(title: String, value: String, placeholder: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(52.dp).clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = CargoColors.COLOR_FF323232, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(
            value.ifBlank { placeholder },
            color = if (value.isBlank()) CargoColors.COLOR_FFB2B2B5 else CargoColors.COLOR_FF323232,
            fontSize = 15.sp
        )
        Spacer(Modifier.padding(start = 4.dp))
        Text("›", color = CargoColors.COLOR_FFB2B2B5, fontSize = 18.sp)
    }
    HorizontalDivider(color = CargoColors.COLOR_FFF4F4F4)
}
