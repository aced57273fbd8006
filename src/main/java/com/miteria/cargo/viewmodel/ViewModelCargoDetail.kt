/*
 * Backs a cargo detail screen: it loads one cargo record from CargoRepository, then either
 * measures the distance from the device to the pickup address through AmapService or raises flags
 * asking the UI to explain or redirect the location permission request. Every result is published
 * as a StateFlow: two loading flags, the loaded item, a formatted distance string and a combined
 * PermissionState. The cargo is remembered, so a later grant reported through
 * handlePermissionResult or checkLocationPermission reruns the distance calculation. The pending
 * detail request is disposed in onCleared.
 */
package com.miteria.cargo.viewmodel

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.repository.CargoRepository
import com.miteria.cargo.service.AmapService
import com.miteria.cargo.utils.LLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Needs an AmapService that can locate the device, geocode an address and measure the distance
 * between two coordinates.
 */
class ViewModelCargoDetail(
    private val amapService: AmapService,
    context: Context
) : ViewModel() {
    // Only the application context is kept: the ViewModel outlives a recreated Activity, so the
    // rationale check takes the screen's current Activity instead.
    private val context = context.applicationContext
    
    // 统一的权限状态
    data class PermissionState(
        val hasPermission: Boolean = false,
        val showPermissionRationale: Boolean = false,
        val showGoToSettingsDialog: Boolean = false
    )
    
    /**
     * Starts as the placeholder "--公里" and is reset to it on every failure path of the distance
     * calculation.
     */
    private val _distanceToPickup = MutableStateFlow("--公里")
    val distanceToPickup: StateFlow<String> = _distanceToPickup
    
    private val _isLoadingDistance = MutableStateFlow(false)
    val isLoadingDistance: StateFlow<Boolean> = _isLoadingDistance
    
    // 货源详情状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _cargoItem = MutableStateFlow<CargoItem?>(null)
    val cargoItem: StateFlow<CargoItem?> = _cargoItem.asStateFlow()
    
    // 统一的权限状态Flow
    private val _permissionState = MutableStateFlow(PermissionState())
    val permissionState: StateFlow<PermissionState> = _permissionState.asStateFlow()
    
    /**
     * Last cargo passed to setCargoItemAndCheckPermission, kept apart from _cargoItem so a
     * permission grant can recompute the distance even when the cargo was supplied directly rather
     * than loaded here.
     */
    private var currentCargoItem: CargoItem? = null
    
    /**
     * Disposes the pending detail subscription; invoked and cleared in onCleared.
     */
    private var cancelDetailRequest: (() -> Unit)? = null
    
    // 获取货源详情
    fun getCargoDetail(
        cargoId: String,
        onResult: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        // Once a cargo is loaded, further calls return at once without a new request.
        if (_cargoItem.value != null) return
        
        _isLoading.value = true
        
        val request = CargoRepository.getCargoDetail(cargoId)
            .subscribe({ item ->
                _cargoItem.value = item
                _isLoading.value = false
                // onResult is called only on failure; success is reported through cargoItem. A
                // null item clears loading but triggers no permission check or distance.
                item?.let {
                    // 直接设置货源并检查权限
                    setCargoItemAndCheckPermission(it)
                }
            }, { error ->
                _isLoading.value = false
                onResult(false, "加载详情失败")
            })
        cancelDetailRequest = { request.dispose() }
    }
    
    override fun onCleared() {
        cancelDetailRequest?.invoke()
        cancelDetailRequest = null
        super.onCleared()
    }
    
    // 设置货源详情并检查权限
    fun setCargoItemAndCheckPermission(cargo: CargoItem) {
        // Stored first so a later grant can reuse this cargo.
        currentCargoItem = cargo
        
        // 检查权限
        if (hasLocationPermission()) {
            // 如果已有权限，直接获取距离
            calculateDistanceToPickup(cargo)
        } else {
            // 检查是否需要显示权限说明
            if (shouldShowPermissionRationale()) {
                // No Activity is passed here, so the check above returns false and the else branch
                // is the one taken; both branches end with showPermissionRationale set.
                showPermissionRationale()
            } else {
                // 第一次请求权限或者用户拒绝了多次
                _permissionState.update { it.copy(showPermissionRationale = true) }
            }
        }
    }
    
    // 计算从当前位置到装货点的距离
    fun calculateDistanceToPickup(cargo: CargoItem) {
        viewModelScope.launch {
            // The finally block resets this flag on every exit, including the early return@launch
            // after a location error.
            _isLoadingDistance.value = true
            
            try {
                // 获取当前位置
                try {
                    val currentLocation = amapService.getCurrentLocation()
                    // A non-zero errorCode marks a failed location fix; the placeholder is shown
                    // and geocoding is skipped.
                    if (currentLocation.errorCode != 0) {
                        LLog.e("CargoDetailViewModel", "获取当前位置失败, 错误代码: ${currentLocation.errorCode},错误信息: ${currentLocation.errorMessage}")
                        _distanceToPickup.value = "--公里"
                        return@launch
                    }
                    
                    // 构造装货地址
                    val fullAddress = "${cargo.fromCity}${cargo.fromDistrict}${cargo.fromDetail}"
                    // The city, district and detail parts are joined without separators before
                    // geocoding.
                    val geocodeResult = amapService.geocode(fullAddress)
                    
                    if (geocodeResult != null && geocodeResult.geocodeAddressList.isNotEmpty()) {
                        // Only the first geocoding match is used.
                        val geoPoint = geocodeResult.geocodeAddressList[0].latLonPoint
                        
                        // 计算距离
                        val distance = amapService.calculateDistance(
                            currentLocation.latitude, currentLocation.longitude,
                            geoPoint.latitude, geoPoint.longitude
                        )
                        
                        // 转换为公里并格式化
                        val distanceKm = (distance / 1000).toFloat()
                        // Formatted to one decimal place with the default locale, e.g. 2.46 km
                        // becomes "2.5公里".
                        _distanceToPickup.value = String.format("%.1f公里", distanceKm)
                    } else {
                        // 无法获取地址坐标
                        _distanceToPickup.value = "--公里"
                    }
                } catch (e: SecurityException) {
                    // 捕获可能的权限异常
                    e.printStackTrace()
                    _distanceToPickup.value = "--公里"
                    
                    // 可能获取权限但稍后被回收，更新权限状态
                    if (!hasLocationPermission()) {
                        // The flag is cleared only if the permission is really gone now; a
                        // SecurityException while permission still holds leaves the state
                        // unchanged.
                        _permissionState.update { it.copy(hasPermission = false) }
                    }
                } catch (e: IllegalStateException) {
                    // 捕获可能的状态异常
                    LLog.e("CargoDetailViewModel", "状态异常: ${e.message}, 可能的原因: 高德地图SDK未初始化")
                    e.printStackTrace()
                    _distanceToPickup.value = "--公里"
                } catch (e: Exception) {
                    // 捕获其他可能的异常
                    LLog.e("CargoDetailViewModel", "计算距离时发生异常: ${e.message}")
                    e.printStackTrace()
                    // The two specific handlers must stay above this general one, otherwise they
                    // would never run.
                    _distanceToPickup.value = "--公里"
                }
            } finally {
                _isLoadingDistance.value = false
            }
        }
    }
    
    /**
     * Syncs hasPermission with the current system state; when granted, the distance is recomputed
     * for the remembered cargo, if any.
     */
    fun checkLocationPermission() {
        val hasPermission = hasLocationPermission()
        _permissionState.update { it.copy(hasPermission = hasPermission) }
        
        if (hasPermission) {
            // 找到具体货源并重新计算距离
            currentCargoItem?.let { calculateDistanceToPickup(it) }
        }
    }
    
    // 处理权限请求结果
    fun handlePermissionResult(isGranted: Boolean, activity: Activity? = null) {
        if (isGranted) {
            // 权限已授予，更新状态并获取距离
            _permissionState.update { 
                // A grant clears both dialog flags at once.
                it.copy(hasPermission = true, showPermissionRationale = false, showGoToSettingsDialog = false) 
            }
            currentCargoItem?.let { calculateDistanceToPickup(it) }
        } else {
            // 权限被拒绝
            val showRationale = shouldShowPermissionRationale(activity)
            // On denial exactly one dialog flag is set: the system's rationale answer picks the
            // explanation dialog, otherwise the settings dialog. Example: with activity omitted,
            // showRationale is false, so showGoToSettingsDialog becomes true.
            _permissionState.update {
                it.copy(
                    hasPermission = false,
                    showPermissionRationale = showRationale,
                    showGoToSettingsDialog = !showRationale  // 如果不应再显示说明，则显示前往设置对话框
                )
            }
        }
    }
    
    // 显示权限说明对话框
    fun showPermissionRationale() {
        _permissionState.update { it.copy(showPermissionRationale = true) }
    }
    
    // 关闭权限相关对话框
    fun dismissPermissionDialog() {
        _permissionState.update { 
            // Only the dialog flags are cleared; hasPermission keeps its value.
            it.copy(showPermissionRationale = false, showGoToSettingsDialog = false)
        }
    }
    
    // 检查是否有位置权限
    private fun hasLocationPermission(): Boolean {
        // Either fine or coarse location counts as granted.
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    // 检查是否需要显示权限说明
    private fun shouldShowPermissionRationale(activity: Activity? = null): Boolean {
        // Without an Activity the system cannot be asked, so no rationale is reported.
        activity ?: return false
        
        val finePermissionShown = ActivityCompat.shouldShowRequestPermissionRationale(
            activity, Manifest.permission.ACCESS_FINE_LOCATION
        )
        
        val coarsePermissionShown = ActivityCompat.shouldShowRequestPermissionRationale(
            activity, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        
        // True if the system advises a rationale for either location permission.
        return finePermissionShown || coarsePermissionShown
    }
}
