/*
 * Lists the user's vehicles and lets each be edited, deleted or marked in use, with an add button
 * pinned under the list. The vehicle list comes from the view model's flow; edits and adds
 * navigate by route, while usage changes and deletes go to the view model and report success or
 * failure in a toast. A pending delete is kept in local state and drives a confirmation dialog.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.base.Title
import com.miteria.cargo.data.Vehicle
import com.miteria.cargo.extensions.showToast
import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.viewmodel.ViewModelVehicle

/** 我的车辆: edit, delete (after asking) or set in use each vehicle; add a new one below. */
@Composable
fun VehicleListScreen(navController: NavHostController, viewModel: ViewModelVehicle) {
    val vehicles by viewModel.vehicles.collectAsState()
    // Non-null while the delete dialog is open; it holds the vehicle being asked about.
    var toDelete by remember { mutableStateOf<Vehicle?>(null) }
    Column(Modifier.fillMaxSize().background(CargoColors.COLOR_FFF5F6FA).windowInsetsPadding(WindowInsets.systemBars)) {
        Title(navController, "我的车辆")
        if (vehicles.isEmpty()) {
            // weight(1f) lets the empty message or the list take the leftover space, so the add
            // button stays at the bottom.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("暂无车辆，请添加", color = CargoColors.COLOR_FF4B4A4E, fontSize = 15.sp)
            }
        } else {
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Built inside the list block and shared by every row; delete only opens the
                // dialog rather than deleting.
                val content = VehicleListItemContent(
                    vehicles,
                    onEditVehicle = { navController.navigate("vehicle_edit/${it.id}") },
                    onDeleteVehicle = { toDelete = it },
                    onToggleUsage = { vehicle ->
                        viewModel.toggleVehicleUsage(vehicle.id) { ok -> showToast(if (ok) "设置成功" else "设置失败，请稍后再试") }
                    }
                )
                // Rows are keyed by vehicle id, so ids must be unique within the list.
                items(
                    vehicles.size,
                    VehicleListKeyFunction({ (it as Vehicle).id }, vehicles),
                    VehicleListContentTypeFunction(VehicleListNullKey, vehicles)
                ) { index -> content(this, index) }
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .height(46.dp)
                .background(CargoColors.COLOR_FF23B6B0, RoundedCornerShape(46.dp))
                .clickable { navController.navigate("vehicle_add") },
            contentAlignment = Alignment.Center
        ) { Text("添加车辆", color = Color.White, fontSize = 16.sp) }
    }
    // Shown whenever toDelete is set; dismissing or 取消 just clears it.
    toDelete?.let { vehicle ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            text = { Text("确定删除车辆${vehicle.licensePlate}吗？") },
            confirmButton = {
                TextButton({
                    // Clearing first closes the dialog at once; the delete result arrives later
                    // through the callback as a toast.
                    toDelete = null
                    viewModel.deleteVehicle(vehicle.id) { ok -> showToast(if (ok) "删除成功" else "删除失败，请稍后再试") }
                }) { Text("删除") }
            },
            dismissButton = { TextButton({ toDelete = null }) { Text("取消") } }
        )
    }
}

/** One vehicle: plate, name, its specification, and the in-use, edit and delete actions. */
@Composable
fun VehicleItemCard(vehicle: Vehicle, onEdit: () -> Unit, onDelete: () -> Unit, onToggleUsage: () -> Unit) {
    // Only the string 1 counts as in use; any other value, including empty, does not.
    val inUse = vehicle.is_available == "1"
    Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(8.dp)).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(vehicle.licensePlate, color = CargoColors.COLOR_FF323232, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Text(vehicle.name, color = CargoColors.COLOR_FF959595, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // The 在用 tag appears only for an in-use vehicle, at the row's end because the name
            // takes the remaining width.
            if (inUse) TagItem("在用")
        }
        Spacer(Modifier.height(8.dp))
        // Blank fields are dropped before joining, so no empty segments or stray separators
        // appear, and an axle count of 100 is shown as 6轴以上. For example, length 4.2, blank model,
        // 2 axles, blank load and volume 16 give 4.2米 | 2轴 | 16方.
        Text(
            listOf(
                vehicle.carLength.takeIf { it.isNotBlank() }?.let { "${it}米" },
                vehicle.carModel.takeIf { it.isNotBlank() },
                vehicle.axleCount.takeIf { it.isNotBlank() }?.let { if (it == "100") "6轴以上" else "${it}轴" },
                vehicle.loadCapacity.takeIf { it.isNotBlank() }?.let { "载重${it}吨" },
                vehicle.volume.takeIf { it.isNotBlank() }?.let { "${it}方" }
            ).filterNotNull().joinToString(" | "),
            color = CargoColors.COLOR_FF4B4A4E,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The whole left part, icon and label, is the tap target for toggling, and both flip
            // with inUse.
            Row(Modifier.weight(1f).clickable(onClick = onToggleUsage), verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painterResource(if (inUse) R.mipmap.ic_detail_publisher_real_name else R.mipmap.ic_un_check),
                    null,
                    Modifier.size(16.dp)
                )
                Spacer(Modifier.width(4.dp))
                Text(if (inUse) "取消在用" else "设为在用", color = CargoColors.COLOR_FF656565, fontSize = 14.sp)
            }
            Text("编辑", Modifier.clickable(onClick = onEdit).padding(horizontal = 8.dp), color = CargoColors.COLOR_FF23B6B0, fontSize = 14.sp)
            Text("删除", Modifier.clickable(onClick = onDelete).padding(start = 8.dp), color = CargoColors.COLOR_FFFF3B30, fontSize = 14.sp)
        }
    }
}
