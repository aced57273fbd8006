/*
 * Exposes the cargo, subscription and vehicle endpoints as RxJava Flowables over one service
 * object. That object is obtained when this object is initialised, after ApiRetrofit is given an
 * ApiHostConfig. Each call builds its parameter map and sends it through getRequest or
 * postRequest. It then decodes the returned JSON string with jsonParser and emits either the
 * unpacked data or an error. If no service was obtained, every call returns an immediate error
 * instead. The URL parameter parser here is also used by ApiHostConfig's interceptor to read a
 * request's own query values.
 */
package com.miteria.cargo.api

import com.miteria.cargo.core.toMap
import com.miteria.cargo.data.ApiResponse
import com.miteria.cargo.data.PlainApiResponse
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.data.EnableCityItem
import com.miteria.cargo.data.ModelApiResponse
import com.miteria.cargo.data.SubscribedRoute
import com.miteria.cargo.data.Vehicle
import com.miteria.cargo.extensions.jsonParser
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URLDecoder
import java.util.regex.Pattern
import kotlinx.serialization.decodeFromString

/**
 * API 工具类
 */
object ApiUtil {

    private val TEST_HOST = com.GarvoZa.xunhuoapp.api.ServerHost.url("https://test-api.example/")
    private val RELEASE_HOST = com.GarvoZa.xunhuoapp.api.ServerHost.url("https://api.example/")

    /**
     * Assigned once during object initialisation, with the host config registered before the
     * service is requested. Nothing here reassigns it, so a null result makes every method below
     * emit the API服务未初始化 error.
     */
    private var api: ApiService? = run {
        ApiRetrofit.setHostConstants(ApiHostConfig())
        ApiRetrofit.api?.getService(ApiService::class.java)
    }

    /**
     * Finds each name=value pair that follows ? or &. The name runs lazily up to the next =, and
     * the value runs up to the next &. The value is then URL-decoded, which also turns + into a
     * space. For /list?page=2&kw=a%20b it returns {page=2, kw=a b}. An empty value such as x=
     * gives an empty string, and a repeated name keeps its last value.
     */
    fun getUrlPramNameAndValue(url: String?): Map<String, String> {
        val SPLIT_RE = """(\?|&+)(.+?)=([^&]*)"""
        val re = Pattern.compile(SPLIT_RE)
        val matcher = re.matcher(url)
        val result = mutableMapOf<String, String>()

        while (matcher.find()) {
            val name = matcher.group(2)
            val value = matcher.group(3)
            if (name != null && value != null) {
                result[name] = URLDecoder.decode(value)
            }
        }
        return result
    }

    /**
     * 获取货源列表，排序方式、搜索条件
     */
    fun getCargoListFlowable(sortBy: String?, searchMap: Map<String, String>): Flowable<List<CargoItem>>{
        // searchMap is merged last with putAll, so its entries overwrite same-named keys built
        // before it; a sort entry in searchMap replaces sortBy.
        return api?.getRequest("r".toMap("cargo").toMap("sort", sortBy).toMap("data-type", "json").apply { putAll(searchMap) })
            ?.subscribeOn(Schedulers.io())?.observeOn(Schedulers.io())?.flatMap { response ->
                try {
                    val result = jsonParser.decodeFromString<ApiResponse<CargoItem>>(response)
                    if (result.success) {
                        // A successful response with no data or no items emits an empty list, not
                        // an error. A decode failure reaches the subscriber as the original
                        // exception.
                        Flowable.just(result.data?.items.orEmpty())
                    } else {
                        Flowable.error(Throwable("API返回失败"))
                    }
                } catch (e: Exception) {
                    Flowable.error(e)
                }
            } ?: Flowable.error(Throwable("API服务未初始化"))
    }

    /**
     * 搜索货源列表
     */
    fun search(searchMap: Map<String, String>): Flowable<List<CargoItem>>{
        // Decodes the same way as getCargoListFlowable but sends no sort key; searchMap still
        // overrides the keys built before it.
        return api?.getRequest("r".toMap("cargo").toMap("data-type", "json").apply { putAll(searchMap) })
            ?.subscribeOn(Schedulers.io())?.observeOn(Schedulers.io())?.flatMap { response ->
                try {
                    val result = jsonParser.decodeFromString<ApiResponse<CargoItem>>(response)
                    if (result.success) {
                        Flowable.just(result.data?.items.orEmpty())
                    } else {
                        Flowable.error(Throwable("API返回失败"))
                    }
                } catch (e: Exception) {
                    Flowable.error(e)
                }
            } ?: Flowable.error(Throwable("API服务未初始化"))
    }

    /**
     * 获取货源详情，货源ID
     */
    fun getDetail(id: String?): Flowable<CargoItem>{
        // Expects a single model rather than an item list; success with a null model is reported
        // as 数据为空.
        return api?.getRequest("r".toMap("cargo/detail").toMap("id", id).toMap("data-type", "json"))
            ?.subscribeOn(Schedulers.io())?.observeOn(Schedulers.io())?.flatMap { response ->
                try {
                    val result = jsonParser.decodeFromString<ModelApiResponse<CargoItem>>(response)
                    if (result.success) {
                        val item = result.data?.model
                        if (item != null) {
                            Flowable.just(item)
                        } else {
                            Flowable.error(Throwable("数据为空"))
                        }
                    } else {
                        Flowable.error(Throwable("API返回失败"))
                    }
                } catch (e: Exception) {
                    Flowable.error(e)
                }
            } ?: Flowable.error(Throwable("API服务未初始化"))
    }

    /**
     * 加载可用城市
     */
    fun loadCityEnable(): Flowable<EnableCityItem> {
        // The whole decoded EnableCityItem is emitted, because it carries the success flag itself.
        return api?.getRequest("r".toMap("cargo/enabled-city").toMap("data-type", "json"))
            ?.subscribeOn(Schedulers.io())?.observeOn(Schedulers.io())?.flatMap { response ->
                try {
                    val result = jsonParser.decodeFromString<EnableCityItem>(response)
                    if (result.success) {
                        Flowable.just(result)
                    }else {
                        Flowable.error(Throwable("API返回失败"))
                    }
                } catch (e: Exception) {
                    Flowable.error(e)
                }
            } ?: Flowable.error(Throwable("API服务未初始化"))
    }

    /**
     * 删除订阅任务
     * @param taskId 订阅任务ID
     */
    fun deleteSubscription(taskId: String): Flowable<Boolean> {
        // observeOn switches to the main thread before flatMap, so decoding runs there. The result
        // is true only when data equals delete done exactly; any other data, including null, emits
        // false rather than an error.
        return api?.getRequest("r".toMap("task/delete").toMap("taskid", taskId))
            ?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.flatMap { response ->
                try {
                    val result = jsonParser.decodeFromString<PlainApiResponse<String>>(response)
                    val success = result.data == "delete done"
                    Flowable.just(success)
                } catch (e: Exception) {
                    Flowable.error(e)
                }
            } ?: Flowable.error(Throwable("API服务未初始化"))
    }

    /**
     * 新建订阅
     * @param subscribedRouteMap 订阅参数
     */
    fun createSubscription(subscribedRouteMap: Map<String, String>): Flowable<SubscribedRoute> {
        // Posts subscribedRouteMap through postRequest; as in deleteSubscription, decoding runs on
        // the main thread.
        return api?.postRequest("r".toMap("task/new"), subscribedRouteMap)
            ?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.flatMap { response ->
                try {
                    val result = jsonParser.decodeFromString<ModelApiResponse<SubscribedRoute>>(response)
                    if (result.success) {
                        val model = result.data?.model
                        if (model == null) {
                            Flowable.error(Throwable("数据为空"))
                        } else {
                            // price_per_km takes precedence over goodsPrice. With price_per_km 3.5
                            // and goodsPrice 800, the type is 单价 and goodsPrice becomes 3.5. With
                            // only goodsPrice 800, it is 总价 and stays 800. With both blank, it is
                            // 无要求. Blank carLens, carModels and cargoTypes become 不限.
                            // getSubscriptionList applies the same mapping, so change both
                            // together.
                            val newModel = model.copy(goodsPriceType = if (model.price_per_km.isNotBlank()) "单价" else if (model.goodsPrice.isNotBlank()) "总价" else "无要求",
                                goodsPrice = model.price_per_km.ifBlank {model.goodsPrice},
                                carLens = model.carLens.ifBlank {"不限"},
                                carModels = model.carModels.ifBlank {"不限"},
                                cargoTypes = model.cargoTypes.ifBlank {"不限"})
                            Flowable.just(newModel)
                        }
                    } else {
                        // Shows the server's message when it is non-blank, otherwise the generic
                        // failure text.
                        Flowable.error(Throwable(result.message.orEmpty().ifBlank {"API返回失败"}))
                    }
                } catch (e: Exception) {
                    Flowable.error(e)
                }
            } ?: Flowable.error(Throwable("API服务未初始化"))
    }

    /**
     * 获取订阅任务详情列表
     * @param routeId 订阅任务ID
     * @param routeMap 请求参数
     */
    fun getSubscriptionDetailList(routeId: String, routeMap: Map<String, String>): Flowable<List<CargoItem>> {
        // routeMap is merged after taskid, so a taskid key in routeMap replaces routeId.
        return api?.getRequest("r".toMap("task/view-result").toMap("taskid", routeId).apply { putAll(routeMap) })
            ?.subscribeOn(Schedulers.io())?.observeOn(Schedulers.io())?.flatMap { response ->
                try {
                    val result = jsonParser.decodeFromString<ApiResponse<CargoItem>>(response)
                    if (result.success) {
                        Flowable.just(result.data?.items.orEmpty())
                    }else {
                        Flowable.error(Throwable("API返回失败"))
                    }
                } catch (e: Exception) {
                    Flowable.error(e)
                }
            } ?: Flowable.error(Throwable("API服务未初始化"))
    }

    /**
     * 获取订阅任务列表
     */
    fun getSubscriptionList(): Flowable<List<SubscribedRoute>> {
        return api?.getRequest("r".toMap("task/index"))
            ?.subscribeOn(Schedulers.io())?.observeOn(Schedulers.io())?.flatMap { response ->
                try {
                    val result = jsonParser.decodeFromString<ApiResponse<SubscribedRoute>>(response)
                    if (result.success) {
                        // Each route goes through the same price-type and 不限 mapping as
                        // createSubscription.
                        val items = result.data?.items.orEmpty().map {
                            it.copy(goodsPriceType = if (it.price_per_km.isNotBlank()) "单价" else if (it.goodsPrice.isNotBlank()) "总价" else "无要求",
                                goodsPrice = it.price_per_km.ifBlank {it.goodsPrice},
                                carLens = it.carLens.ifBlank {"不限"},
                                carModels = it.carModels.ifBlank {"不限"},
                                cargoTypes = it.cargoTypes.ifBlank {"不限"})
                        }
                        Flowable.just(items)
                    }else {
                        Flowable.error(Throwable("API返回失败"))
                    }
                } catch (e: Exception) {
                    Flowable.error(e)
                }
            } ?: Flowable.error(Throwable("API服务未初始化"))
    }

    /**
     * 添加或更新车辆
     * @param vehicle 车辆数据
     */
    fun addOrUpdateVehicle(vehicle: Map<String, String>): Flowable<Vehicle> {
        // Decodes on io, then the final observeOn delivers on the main thread. Success without a
        // model emits result.message as the error. Any decode exception is replaced by the fixed
        // 创建车辆失败 text.
        return api?.postRequest("r".toMap("car/new"), vehicle)
            ?.subscribeOn(Schedulers.io())?.observeOn(Schedulers.io())?.flatMap { response ->
                try {
                    val result = jsonParser.decodeFromString<ModelApiResponse<Vehicle>>(response)
                    if (result.success && result.data?.model != null) {
                        Flowable.just(result.data.model)
                    }else {
                        Flowable.error(Throwable(result.message))
                    }
                } catch (e: Exception) {
                    Flowable.error(Throwable("创建车辆失败，请稍后再试"))
                }
            }?.observeOn(AndroidSchedulers.mainThread()) ?: Flowable.error(Throwable("API服务未初始化"))
    }

    /**
     * 获取车辆列表
     */
    fun getVehicleList(): Flowable<List<Vehicle>> {
        return api?.getRequest("r".toMap("car/my").toMap("data-type", "json"))
            ?.subscribeOn(Schedulers.io())?.observeOn(Schedulers.io())?.flatMap { response ->
                try {
                    val result = jsonParser.decodeFromString<ApiResponse<Vehicle>>(response)
                    // A successful response without items is an error here, unlike the cargo
                    // lists, which emit an empty list.
                    if (result.success && result.data?.items != null) {
                        Flowable.just(result.data.items)
                    }else {
                        Flowable.error(Throwable("获取车辆失败，请稍后再试"))
                    }
                } catch (e: Exception) {
                    Flowable.error(Throwable("获取车辆失败，请稍后再试"))
                }
            }?.observeOn(AndroidSchedulers.mainThread()) ?: Flowable.error(Throwable("API服务未初始化"))
    }

    /**
     * 删除车辆
     * @param vehicleId 车辆ID
     */
    fun deleteVehicle(vehicleId: String): Flowable<Boolean> {
        return api?.getRequest("r".toMap("car/delete").toMap("id", vehicleId).toMap("data-type", "json"))
            ?.subscribeOn(Schedulers.io())?.observeOn(Schedulers.io())?.flatMap { response ->
                try {
                    val result = jsonParser.decodeFromString<PlainApiResponse<String>>(response)
                    // Success means data equals delete_done with an underscore, not the delete
                    // done checked in deleteSubscription; other data emits false.
                    val success = result.data == "delete_done"
                    Flowable.just(success)
                } catch (e: Exception) {
                    Flowable.error(Throwable("删除车辆失败，请稍后再试"))
                }
            }?.observeOn(AndroidSchedulers.mainThread()) ?: Flowable.error(Throwable("API服务未初始化"))
    }

    /**
     * 设置车辆可用状态
     * return 是否设置成功
     */
    fun toggleVehicleAvailable(vehicle: Vehicle): Flowable<Boolean> {
        // Sends the vehicle's is_available value as enable. Only data equal to active_done counts
        // as success, and decode failures become the fixed 设置车辆失败 text.
        return api?.getRequest("r".toMap("car/active").toMap("id", vehicle.id).toMap("enable", vehicle.is_available).toMap("data-type", "json"))
            ?.subscribeOn(Schedulers.io())?.observeOn(Schedulers.io())?.flatMap { response ->
                try {
                    val result = jsonParser.decodeFromString<PlainApiResponse<String>>(response)
                    val success = result.data == "active_done"
                    Flowable.just(success)
                } catch (e: Exception) {
                    Flowable.error(Throwable("设置车辆失败，请稍后再试"))
                }
            }?.observeOn(AndroidSchedulers.mainThread()) ?: Flowable.error(Throwable("API服务未初始化"))
    }
}
