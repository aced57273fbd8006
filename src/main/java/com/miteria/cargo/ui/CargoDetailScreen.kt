/*
 * Shows one cargo listing from ViewModelCargoDetail. The screen loads the listing by id and draws
 * cards for price, route, goods and publisher, while the view model supplies the distance from the
 * current location to the pickup. Location permission runs as a loop between the two: the view
 * model's permissionState picks which dialog to show, the rationale dialog starts the system
 * request whose result goes back to handlePermissionResult, the settings dialog opens the app's
 * settings page, and every ON_RESUME checks the permission again. The view model comes from
 * CargoDetailViewModelFactory, which gives it the AMap service and a context.
 */
package com.miteria.cargo.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.miteria.cargo.base.Title
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.extensions.findActivity
import com.miteria.cargo.extensions.showToast
import com.miteria.cargo.item.GoodsInfo
import com.miteria.cargo.item.GrabOrderButton
import com.miteria.cargo.service.AmapService
import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.viewmodel.ViewModelCargoDetail
import com.miteria.cargo.widget.CargoLoadingIndicator

/** Builds ViewModelCargoDetail with the app's AMap service. */
class CargoDetailViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    /**
     * Returns a ViewModelCargoDetail whatever class is asked for, so the cast holds only when this
     * factory is used for that view model, as CargoDetailScreen does.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ViewModelCargoDetail(AmapService.getInstance(context), context) as T
}

/**
 * 货源详情: the route card with 装/卸 and the distance from here to the pickup, the goods, the
 * publisher and 去抢单. The distance needs the location permission, asked for through its dialogs.
 */
@Composable
fun CargoDetailScreen(navController: NavHostController, cargoId: String) {
    val context = LocalContext.current
    // viewModel() reuses the instance already stored for this owner, so the factory builds a new
    // one only when none exists yet.
    val vm: ViewModelCargoDetail = viewModel(factory = CargoDetailViewModelFactory(context))
    val cargo by vm.cargoItem.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val distance by vm.distanceToPickup.collectAsState()
    val isLoadingDistance by vm.isLoadingDistance.collectAsState()
    val permission by vm.permissionState.collectAsState()
    // The request covers fine and coarse location, and a grant of either one counts as granted;
    // the activity found from the context is passed along with the result.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        vm.handlePermissionResult(result.values.any { it }, context.findActivity())
    }
    // Keyed on cargoId, so the load runs once per id and again only when the id changes. The
    // callback shows the returned message as a toast whatever its first argument is.
    LaunchedEffect(cargoId) {
        vm.getCargoDetail(cargoId) { _, message -> showToast(message) }
    }
    // Back from the system settings, a new grant is picked up.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner. The observer is added here, and LifecycleObserverDisposable
    // supplies the result that runs when the effect is disposed or the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.checkLocationPermission()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Column(
        Modifier.fillMaxSize().background(CargoColors.COLOR_FFF5F6FA).windowInsetsPadding(WindowInsets.statusBars)
    ) {
        Title(navController, "货源详情")
        // cargo is copied to a local so the null check smart-casts. Until the listing arrives,
        // only the title shows, plus a spinner while loading.
        val item = cargo
        if (item == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (isLoading) CargoLoadingIndicator(CargoColors.PRICE_COLOR)
            }
            // return@Column ends only this lambda, so the permission dialogs below are still
            // composed while the listing is missing.
            return@Column
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            DetailCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("运费", color = CargoColors.COLOR_FF4B4A4E, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // A blank price shows 电议 with no currency sign; otherwise the sign is ¥
                    // followed by the price.
                    PriceTextCombo(if (item.price.isNotBlank()) "¥" else "", item.price.ifBlank { "电议" }, 12.sp, 22.sp)
                }
            }
            DetailCard {
                BoxWithConstraints {
                    // The route card gets the distance and its loading flag. Its retry callback
                    // passes the shown item to setCargoItemAndCheckPermission.
                    TransportRouteCard(item, distance, isLoadingDistance) { vm.setCargoItemAndCheckPermission(item) }
                }
            }
            DetailCard { GoodsInfo(item) }
            DetailCard { Publisher(item) }
        }
        // GrabOrderButton receives only the listing's platform and miniShare fields.
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(16.dp),
            horizontalArrangement = Arrangement.End
        ) { GrabOrderButton(item.platform, item.miniShare) }
    }

    // The rationale dialog wins when both flags are set. Every button and the outside dismissal
    // call dismissPermissionDialog before doing anything else.
    if (permission.showPermissionRationale) {
        AlertDialog(
            onDismissRequest = { vm.dismissPermissionDialog() },
            title = { Text("需要位置权限") },
            text = { Text("用于计算您到装货地的距离") },
            confirmButton = {
                TextButton({
                    vm.dismissPermissionDialog()
                    // The result goes to the launcher callback above, which hands it to the view
                    // model to decide what to show next.
                    launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }) { Text("允许") }
            },
            dismissButton = { TextButton({ vm.dismissPermissionDialog() }) { Text("取消") } }
        )
    } else if (permission.showGoToSettingsDialog) {
        AlertDialog(
            onDismissRequest = { vm.dismissPermissionDialog() },
            title = { Text("位置权限已关闭") },
            text = { Text("请在设置中开启位置权限，以计算您到装货地的距离") },
            confirmButton = {
                TextButton({
                    vm.dismissPermissionDialog()
                    // Opens this app's details page in system settings, and the ON_RESUME observer
                    // checks again on return. FLAG_ACTIVITY_NEW_TASK lets the start work even when
                    // the context is not an Activity.
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }) { Text("去设置") }
            },
            dismissButton = { TextButton({ vm.dismissPermissionDialog() }) { Text("取消") } }
        )
    }
}

@Composable
private fun DetailCard(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(8.dp)).padding(12.dp)) { content() }
}

/** 发布人, with the rating as stars (bossStars out of five, halves shown). */
@Composable
private fun Publisher(cargo: CargoItem) {
    Column {
        Text(cargo.bossName.ifBlank { "货主" }, color = CargoColors.COLOR_FF323232, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A rating that does not parse counts as 0, giving five empty stars. Example: 3.5
            // gives full for 1 to 3, half for 4 (3.5 ≥ 3.5) and empty for 5. Half stars use the
            // same ★ glyph as full ones and differ only by the grey colour.
            val stars = cargo.bossStars.toFloatOrNull() ?: 0f
            (1..5).map { if (stars >= it) StarState.FULL else if (stars >= it - 0.5f) StarState.HALF else StarState.EMPTY }
                .forEach { star ->
                    Text(
                        if (star == StarState.EMPTY) "☆" else "★",
                        color = if (star == StarState.FULL) CargoColors.COLOR_FFFCA337 else CargoColors.COLOR_FFB2B2B5,
                        fontSize = 14.sp
                    )
                }
            Spacer(Modifier.width(8.dp))
            Text("成交${cargo.bossOrderCount}单", color = CargoColors.COLOR_FF959595, fontSize = 12.sp)
        }
    }
}

/** 装 or 卸 in its coloured box, then the place; reports the label's height and bottom. */
@Composable
fun LocationItem(
    label: String,
    city: String,
    district: String,
    detail: String,
    labelColor: Color,
    onLabelPositioned: (Int, Int) -> Unit = { _, _ -> }
) {
    Row(verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .size(20.dp)
                .background(labelColor, RoundedCornerShape(4.dp))
                .onGloballyPositioned { onLabelPositioned(it.size.height, it.positionInParent().y.toInt() + it.size.height) },
            contentAlignment = Alignment.Center
        ) { Text(label, color = Color.White, fontSize = 12.sp) }
        Spacer(Modifier.width(8.dp))
        Column {
            // City and district are joined with a space even when one is blank; the detail line
            // appears only when it is not blank.
            Text("$city $district", color = CargoColors.COLOR_FF323232, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (detail.isNotBlank()) Text(detail, color = CargoColors.COLOR_FF959595, fontSize = 13.sp)
        }
    }
}

/** 全程 and the distance from here to the pickup; a tap on the latter locates again. */
@Composable
fun DistanceInfoRow(
    cargo: CargoItem,
    distanceToPickup: String,
    isLoadingDistance: Boolean,
    onDistanceLoadLocalClick: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("全程${cargo.distance}公里", color = CargoColors.COLOR_FF4B4A4E, fontSize = 13.sp)
        Spacer(Modifier.width(16.dp))
        // While locating, the text reads 定位中... and taps are disabled, so another locate cannot
        // start from here until the current one ends.
        Text(
            "距装货地 " + if (isLoadingDistance) "定位中..." else distanceToPickup,
            Modifier.clickable(enabled = !isLoadingDistance, onClick = onDistanceLoadLocalClick),
            color = CargoColors.COLOR_FF23B6B0,
            fontSize = 13.sp
        )
    }
}
