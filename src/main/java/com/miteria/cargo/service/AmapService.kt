/*
 * Wraps the AMap location and search SDK in a singleton built on the application context. A
 * periodic client refreshes a cached LocationResult once a minute, and getCurrentLocation returns
 * that cache or falls back to a one-shot client. startPeriodicLocation, stopPeriodicLocation and
 * the periodic listener all lock on the instance and share isLocationStarted, locationClient and
 * currentLocationListener, so a fix that arrives after stop is dropped. geocode bridges the
 * callback-based address search into a coroutine. destroy stops everything and clears the
 * singleton, so the next getInstance builds a fresh service.
 */
package com.miteria.cargo.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMapUtils
import com.amap.api.maps2d.model.LatLng
import com.amap.api.services.geocoder.GeocodeQuery
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.miteria.cargo.utils.LLog
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 高德地图服务封装类
 * 提供定位、地理编码、距离计算等功能
 */
class AmapService private constructor(private val context: Context) {

    companion object {
        private const val TAG = "AmapService"
        @Volatile
        private var sInstance: AmapService? = null

        fun getInstance(context: Context): AmapService {
            // The first read skips the lock once an instance exists, and the second read inside
            // synchronized ensures concurrent first calls create only one service; storing
            // applicationContext keeps the singleton from holding an Activity.
            return sInstance ?: synchronized(this) {
                sInstance ?: AmapService(context.applicationContext).also {
                    sInstance = it
                }
            }
        }
    }

    // 定位客户端
    private var locationClient: AMapLocationClient? = null
    /**
     * Set to true before the client starts so a second caller returns early, and reset to false
     * when startup throws so start can be retried.
     */
    private var isLocationStarted: Boolean = false

    // 缓存最新定位结果
    @Volatile
    private var latestLocationResult: LocationResult? = null

    // 记录当前注册的监听器，便于在停止和销毁时注销
    private var currentLocationListener: AMapLocationListener? = null

    init {
        // 初始化隐私合规
        runCatching {
            // Privacy consent is declared before any AMapLocationClient is built by this service;
            // runCatching swallows a failure so construction of the service itself does not throw
            // from these calls.
            AMapLocationClient.updatePrivacyShow(context, true, true)
            AMapLocationClient.updatePrivacyAgree(context, true)
        }
    }

    private fun hasLocationPermission(): Boolean {
        val fineGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Either permission is enough; when both are missing, getCurrentLocation resumes with an
        // errorCode -1 result without creating a client.
        return fineGranted || coarseGranted
    }

    /** 开启周期性定位：每60秒请求一次。重复调用安全 */
    fun startPeriodicLocation() {
        if (isLocationStarted) return
        synchronized(this) {
            // Checked again inside the lock because another thread may have started the client
            // between the unlocked check and entering synchronized.
            if (isLocationStarted) return
            isLocationStarted = true
            try {
                // initLocationClient first tears down any earlier client, so a restart after stop
                // does not leave two clients delivering fixes.
                initLocationClient()
                locationClient?.startLocation()
            } catch (e: Exception) {
                e.printStackTrace()
                isLocationStarted = false
            }
        }
    }

    /** 停止周期性定位 */
    fun stopPeriodicLocation() {
        synchronized(this) {
            // Clearing the flag under the same lock the listener takes means a callback waiting on
            // the lock returns without touching the cache; the client is kept and replaced on the
            // next start.
            isLocationStarted = false
            locationClient?.stopLocation()
            currentLocationListener?.let { listener ->
                locationClient?.unRegisterLocationListener(listener)
            }
            currentLocationListener = null
        }
    }

    /** 获取最新缓存的定位结果（可能为空） */
    fun getLatestLocation(): LocationResult? = latestLocationResult

    /** 初始化定位客户端（持续定位配置） */
    private fun initLocationClient() {
        // 清理旧的客户端
        locationClient?.let { oldClient ->
            oldClient.stopLocation()
            // The old listener must be unregistered here, while currentLocationListener still
            // refers to it, because the field is overwritten a few lines below.
            currentLocationListener?.let { listener ->
                oldClient.unRegisterLocationListener(listener)
            }
            oldClient.onDestroy()
        }

        locationClient = AMapLocationClient(context.applicationContext)

        val option = AMapLocationClientOption().apply {
            // 高精度定位模式
            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            // 非一次定位
            isOnceLocation = false
            // 返回地址信息
            isNeedAddress = true
            // 主动刷新Wi-Fi扫描
            isWifiActiveScan = true
            isMockEnable = false
            // 60秒回调间隔
            interval = 60000
            // 设置超时
            httpTimeOut = 10000
        }

        // The lock is taken on the service, not on the listener, so it shares the monitor used by
        // start and stop; a failed fix is only logged and the previous cached result stays.
        currentLocationListener = AMapLocationListener { location ->
            synchronized(this@AmapService) {
                if (!isLocationStarted) return@AMapLocationListener
                if (location.errorCode == 0) {
                    latestLocationResult = LocationResult(
                        latitude = location.latitude,
                        longitude = location.longitude,
                        accuracy = location.accuracy,
                        address = location.address,
                        city = location.city,
                        district = location.district,
                        errorCode = 0
                    )
                    LLog.d(TAG, "定位成功: ${location.latitude}, ${location.longitude}")
                } else {
                    LLog.e(TAG, "定位失败: ${location.errorInfo}")
                }
            }
        }

        locationClient?.setLocationOption(option)
        // Only configures the client; startPeriodicLocation calls startLocation after this
        // returns.
        locationClient?.setLocationListener(currentLocationListener)
    }

    /** 获取当前位置（若无缓存，则单次定位获取） */
    suspend fun getCurrentLocation(): LocationResult = suspendCancellableCoroutine { continuation ->
        if (!hasLocationPermission()) {
            continuation.resume(
                LocationResult(errorCode = -1, errorMessage = "No location permission")
            )
            return@suspendCancellableCoroutine
        }

        // 如果已有最新定位结果，直接返回缓存
        latestLocationResult?.let {
            // The cache is returned whatever its age, so while it holds a value no new lookup is
            // started.
            continuation.resume(it)
            return@suspendCancellableCoroutine
        }

        // A separate client is used so the periodic client's options and listener stay untouched;
        // with isOnceLocation true a single callback is expected, after which the listener
        // destroys this client.
        val client = AMapLocationClient(context.applicationContext)
        val option = AMapLocationClientOption().apply {
            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            isOnceLocation = true
            isNeedAddress = true
            isWifiActiveScan = true
            isMockEnable = false
            httpTimeOut = 10000
        }

        val tempListener = object : AMapLocationListener {
            override fun onLocationChanged(location: AMapLocation) {
                // Failures become a result carrying errorCode and errorInfo. Like the periodic
                // listener, only a successful result is cached.
                val result = location.let {
                    if (it.errorCode == 0) {
                        LocationResult(
                            latitude = it.latitude,
                            longitude = it.longitude,
                            accuracy = it.accuracy,
                            address = it.address,
                            city = it.city,
                            district = it.district,
                            errorCode = 0
                        )
                    } else {
                        LocationResult(
                            errorCode = it.errorCode,
                            errorMessage = it.errorInfo
                        )
                    }
                }

                // 缓存定位结果
                if (result.errorCode == 0) latestLocationResult = result

                // 停止并销毁定位客户端
                client.stopLocation()
                client.unRegisterLocationListener(this)
                client.onDestroy()

                // Resumes only after the client is stopped and destroyed, so the caller never
                // holds a live one-shot client.
                continuation.resume(result)
            }
        }

        client.setLocationOption(option)
        client.setLocationListener(tempListener)
        client.startLocation()

        // If the coroutine is cancelled before a fix arrives, the same stop, unregister and
        // destroy sequence runs here instead of in the listener.
        continuation.invokeOnCancellation {
            client.stopLocation()
            client.unRegisterLocationListener(tempListener)
            client.onDestroy()
        }
    }

    /**
     * 地理编码：将地址转换为经纬度
     */
    suspend fun geocode(address: String): GeocodeResult? = suspendCancellableCoroutine { continuation ->
        try {
            val query = GeocodeQuery(address, "")
            val search = GeocodeSearch(context.applicationContext)
            search.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                override fun onGeocodeSearched(result: GeocodeResult, errorCode: Int) {
                    // Only errorCode 1000 with a non-empty geocodeAddressList yields the result;
                    // any other code, or an empty or null list, resumes with null, so callers see
                    // no match rather than an exception.
                    if (errorCode == 1000 && result.geocodeAddressList?.isNotEmpty() == true) {
                        continuation.resume(result)
                    } else {
                        continuation.resume(null)
                    }
                }

                override fun onRegeocodeSearched(result: RegeocodeResult, code: Int) {
                    // not used
                }
            })
            search.getFromLocationNameAsyn(query)
        } catch (e: Exception) {
            // Exceptions thrown while building the query or starting the search are rethrown to
            // the suspended caller.
            continuation.resumeWithException(e)
        }
    }

    /** 计算两点距离（米） */
    fun calculateDistance(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Float {
        val p1 = LatLng(lat1, lon1)
        val p2 = LatLng(lat2, lon2)
        // Computed from the two points alone; no permission, client or cached fix is needed.
        return AMapUtils.calculateLineDistance(p1, p2)
    }

    /** 销毁服务 */
    fun destroy() {
        // stopPeriodicLocation unregisters the listener under the lock; the client is then
        // destroyed. Clearing sInstance makes the next getInstance run the privacy setup again and
        // start with an empty cache.
        stopPeriodicLocation()
        locationClient?.let { client ->
            client.stopLocation()
            client.onDestroy()
        }
        locationClient = null
        currentLocationListener = null
        sInstance = null
    }
}
