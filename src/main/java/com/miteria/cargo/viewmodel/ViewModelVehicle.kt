/*
 * Keeps the vehicle list as read-only state flows for the UI and keeps it in step with
 * CargoRepository calls. Each add, update, delete or toggle sends a request, and on success
 * patches _vehicles locally instead of reloading. The patched list is then passed to
 * AppContainer.updateVehicles. Every public request except deleteVehicle sets isLoading before the
 * request and clears it in both callbacks. Callers learn the outcome through onResult, which gets
 * an empty string and true on success, or an error message and false.
 */
package com.miteria.cargo.viewmodel

import android.os.Looper
import androidx.lifecycle.ViewModel
import com.miteria.cargo.core.AppContainer
import com.miteria.cargo.core.toMap
import com.miteria.cargo.data.Vehicle
import com.miteria.cargo.repository.CargoRepository
import com.miteria.cargo.utils.LLog
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Vehicle ViewModel
class ViewModelVehicle : ViewModel() {
    /**
     * Only this class writes the mutable flows; observers see them through asStateFlow views.
     */
    private val _vehicles = MutableStateFlow<List<Vehicle>>(emptyList())
    val vehicles: StateFlow<List<Vehicle>> = _vehicles.asStateFlow()

    private val _selectedVehicle = MutableStateFlow<Vehicle?>(null)
    val selectedVehicle: StateFlow<Vehicle?> = _selectedVehicle.asStateFlow()

    // 网络请求状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        // Fetches the list as soon as the ViewModel is created, so observers start with an empty
        // list that fills in when the request returns.
        getVehicleList()
    }

    // 获取车辆列表
    fun getVehicleList(
        onResult: (String, Boolean) -> Unit = { _, _ -> }
    ) {
        _isLoading.value = true

        CargoRepository.getVehicleList()
            .subscribe({ list ->
                _vehicles.value = list
                // AppContainer gets the same list as the flow after each change, so both stay
                // equal.
                AppContainer.updateVehicles(_vehicles.value)
                _isLoading.value = false
                onResult("", true)
            }, { error ->
                _isLoading.value = false
                onResult(error.message ?: "创建车辆失败，请稍后再试", false)
            })
    }

    // 通用异步请求函数
    private fun addOrUpdate(
        vehicle: Vehicle,
        onResult: (Any) -> Unit
    ) {
        // 准备车辆数据参数
        val vehicleData = toMap("license_plate", vehicle.licensePlate)
                        .toMap("car_name", vehicle.name)
                        .toMap("car_model", vehicle.carModel)
                        .toMap("car_length", vehicle.carLength)
                        .toMap("car_axle", if (vehicle.axleCount == "6以上") "100" else vehicle.axleCount)
                        .toMap("load_capacity", vehicle.loadCapacity)
                        .toMap("car_vol", vehicle.volume)
        // 如果是更新操作，添加车辆ID
        if (vehicle.id.isNotEmpty() && !vehicle.id.startsWith("vehicle_")) {
            vehicleData.toMap("carid", vehicle.id)
        }

        // 调用仓库的addOrUpdate方法
        CargoRepository.addOrUpdateVehicle(vehicleData)
            .subscribe({ result ->
                onResult(result)
            }, { error ->
                onResult(error)
            })
    }

    // 添加车辆
    fun addVehicle(vehicle: Vehicle, onResult: (String, Boolean) -> Unit) {
        _isLoading.value = true

        // addOrUpdate hands back either a Vehicle on success or the Throwable on failure; any
        // other result type matches neither branch and only clears isLoading.
        addOrUpdate(vehicle) { result ->
            when (result) {
                is Vehicle -> {
                    val currentVehicles = _vehicles.value.toMutableList()
                    currentVehicles.add(result)
                    _vehicles.value = currentVehicles
                    AppContainer.updateVehicles(_vehicles.value)
                    _isLoading.value = false
                    onResult("", true)
                }
                is Throwable -> {
                    onResult(result.message ?: "创建车辆失败，请检查", false)
                }
            }
            _isLoading.value = false
        }
    }

    // 更新车辆
    fun updateVehicle(vehicle: Vehicle, onResult: (String, Boolean) -> Unit) {
        _isLoading.value = true

        addOrUpdate(vehicle) { result ->
            when (result) {
                is Vehicle -> {
                    // Replaces by id match: if no listed vehicle has result.id, the list is
                    // unchanged.
                    _vehicles.value = _vehicles.value.toMutableList().map {
                        if (it.id == result.id) result else it
                    }
                    AppContainer.updateVehicles(_vehicles.value)

                    onResult("", true)
                }
                is Throwable -> {
                    onResult(result.message ?: "更新车辆失败，请检查", false)
                }
            }

            _isLoading.value = false
        }
    }

    // 删除车辆
    fun deleteVehicle(vehicleId: String, onResult: (Boolean) -> Unit) {
        CargoRepository.deleteVehicle(vehicleId)
            .subscribe({ result ->
                if (result) {
                    // Removes every entry with the id, and only after the server reports success.
                    _vehicles.value = _vehicles.value.toMutableList().filter { it.id != vehicleId }
                    AppContainer.updateVehicles(_vehicles.value)
                }
                onResult(result)
            }, {error ->
                LLog.d("Error", "${Looper.myLooper() == Looper.getMainLooper()}")
                onResult(false)
            })
    }

    // 切换车辆可用性
    fun toggleVehicleUsage(vehicleId: String, onResult: (Boolean) -> Unit) {
        val currentVehicles = _vehicles.value.toMutableList()
        // If no vehicle has this id, the method returns without touching isLoading and without
        // calling onResult.
        val vehicle = currentVehicles.find { it.id == vehicleId } ?: return

        _isLoading.value = true

        // "0" becomes "1" and any other value becomes "0".
        val newVehicle = vehicle.copy(is_available = if (vehicle.is_available == "0") "1" else "0")

        CargoRepository.toggleVehicleAvailable(newVehicle)
            .subscribe({ result ->
                if (result) {
                    // When the toggled vehicle is enabled, every other vehicle is set to "0"; e.g.
                    // A="1", B="0", toggling B gives B="1", A="0". Disabling leaves the others as
                    // they were.
                    _vehicles.value = currentVehicles.map { listed ->
                        when {
                            listed.id == vehicleId -> newVehicle
                            newVehicle.is_available == "1" -> listed.copy(is_available = "0")
                            else -> listed
                        }
                    }
                    AppContainer.updateVehicles(_vehicles.value)
                }
                _isLoading.value = false
                onResult(result)
            }, {error ->
                LLog.d("Error",  "${Looper.myLooper() == Looper.getMainLooper()}")
                _isLoading.value = false
                onResult(false)
            })
    }

    // 生成唯一车辆ID
    fun generateVehicleId(): String {
        // The prefix sets these ids apart from server ids, which addOrUpdate checks before it
        // sends carid.
        return "vehicle_${UUID.randomUUID()}"
    }
}
