/*
 * Looks up the device's current place name once through the AMap location client and suspends
 * until one fix arrives or fails. A successful fix becomes a LocationSnapshot. A launched
 * coroutine adds weather data and fallback fields from LocationRepository to it, then stores it in
 * LocationStore, and only after that resumes the caller. safeResume is where each path finishes. A
 * shared flag lets the continuation resume at most once, and the client is stopped and destroyed
 * right after it. If the caller is cancelled, the cancellation handler stops and destroys the
 * client instead.
 */
package unnamed

import android.content.Context
import android.util.Log

import com.GarvoZa.xunhuoapp.api.util.LocationRepository
import com.GarvoZa.xunhuoapp.utils.LocationSnapshot
import com.GarvoZa.xunhuoapp.utils.LocationStore
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun getCurrentCityName(context: Context): String? = withContext(Dispatchers.IO) {
    suspendCancellableCoroutine { continuation ->
        val client = AMapLocationClient(context.applicationContext)
        // Asks for a single high-accuracy fix with address fields, with the location cache
        // disabled and a 20000 ms HTTP timeout.
        val option = AMapLocationClientOption().apply {
            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            isOnceLocationLatest = true
            isNeedAddress = true
            httpTimeOut = 20000L
            isLocationCacheEnable = false
        }

        // Set by safeResume so that the success path and the failure path together resume the
        // continuation at most once.
        val resumed = Ref.BooleanRef()
        // Only the first callback is handled (the listener runs on the main looper), so a later one
        // neither resumes first nor starts a second lookup while the weather call runs.
        val handled = Ref.BooleanRef()

        client.setLocationOption(option)

        client.setLocationListener { location ->
            if (!continuation.isActive || handled.element) return@setLocationListener
            handled.element = true

            // An errorCode of 0 is AMap's success code; a null location or any other code takes
            // the failure branch and resumes with null.
            if (location != null && location.errorCode == 0) {

                val provinceName = location.province
                val cityName = location.city
                val districtName = location.district


                val lat = location.latitude
                val lon = location.longitude


                var snapshot = LocationSnapshot(
                    province = provinceName,
                    city = cityName,
                    district = districtName,
                    lat = lat,
                    lon = lon
                )


                // The scope is built from the continuation's context, so the launched coroutine
                // runs as a child of the caller's job and is cancelled along with it.
                CoroutineScope(continuation.context).launch {
                try {
                    val repository = LocationRepository()
                    // Runs off the listener thread; the stored snapshot and the result wait
                    // for the weather lookup.
                    val weatherVo = run {
                        repository.getWeatherAndLocation(
                            lat = lat.toString(),
                            lon = lon.toString()
                        ).getOrNull()
                    }


                    // Address fields from the fix take priority, and the weather response only
                    // fills a null province or city. Its non-null lat and lon replace the fix's
                    // coordinates.
                    if (weatherVo != null) {
                        snapshot = snapshot.copy(
                            province = snapshot.province ?: weatherVo.province,
                            city = snapshot.city ?: weatherVo.city,

                            lat = weatherVo.lat ?: snapshot.lat,
                            lon = weatherVo.lon ?: snapshot.lon,
                            weather = weatherVo.weather,
                            temperature = weatherVo.temp
                        )
                    }
                } catch (e: Exception) {
                    // The failure is only logged, so the snapshot without weather data is still
                    // stored and the caller is still resumed.
                    Log.d("CityTest", "天气接口失败: ${e.message}")
                }
                Log.d(
                    "LocationSnapshot",
                    """
                    >>> Location Snapshot Updated <<<
                    province = ${snapshot.province}
                    city     = ${snapshot.city}
                    district = ${snapshot.district}
                    lat      = ${snapshot.lat}
                    lon      = ${snapshot.lon}
                    weather  = ${snapshot.weather}
                    temp     = ${snapshot.temperature}
                """.trimIndent()
                )


                // Stored before resuming, so code running after this function returns can read the
                // new snapshot from LocationStore.
                LocationStore.update(snapshot)

                // The name comes from the raw fix rather than the enriched snapshot. Example: a
                // blank district with a non-blank city returns the city, and all three blank or
                // null returns null.
                safeResume(
                    resumed,
                    continuation,
                    client,
                    location.district
                        ?.takeIf { it.isNotBlank() }
                        ?: location.city
                            ?.takeIf { it.isNotBlank() }
                        ?: location.province
                            ?.takeIf { it.isNotBlank() }
                )
                }
            } else {
                Log.d(
                    "CityTest",
                    "高德定位失败 code=${location?.errorCode}, info=${location?.errorInfo}"
                )

                safeResume(resumed, continuation, client, null)
            }
        }

        // Started only after the option and listener are set, so the first callback is not missed.
        client.startLocation()

        // Errors from stopping or destroying the client are swallowed here, as they are in
        // safeResume.
        continuation.invokeOnCancellation {
            try {
                client.stopLocation()
                client.onDestroy()
            } catch (e: Exception) {
            }
        }
    }
}

private fun safeResume(
    resumed: Ref.BooleanRef,
    continuation: CancellableContinuation<String?>,
    client: AMapLocationClient,
    value: String?
) {
    // A cancelled continuation is neither resumed nor used to release the client here; the
    // cancellation handler does that instead.
    if (!resumed.element && continuation.isActive) {
        resumed.element = true
        continuation.resume(value)

        try {
            client.stopLocation()
            client.onDestroy()
        } catch (e: Exception) {
        }
    }
}
