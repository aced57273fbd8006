/*
 * Gives callers one entry point for cargo listings, city availability, route subscriptions and
 * vehicles. Each method returns the Flowable from the matching ApiUtil call unchanged. The object
 * holds no state, so calls can be made in any order. Mapping, threading and error handling happen
 * in ApiUtil or in the subscriber.
 */
package com.miteria.cargo.repository

import com.miteria.cargo.api.ApiUtil
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.data.EnableCityItem
import com.miteria.cargo.data.SubscribedRoute
import com.miteria.cargo.data.Vehicle
import io.reactivex.Flowable

object CargoRepository {

    /**
     * sort defaults to null and is forwarded as is, so ApiUtil decides what no sort order means.
     */
    fun getCargoList(sort: String? = null, params: Map<String, String>): Flowable<List<CargoItem>> {
        return ApiUtil.getCargoListFlowable(sort, params)
    }

    fun loadCityEnable(): Flowable<EnableCityItem> {
        return ApiUtil.loadCityEnable()
    }

    fun searchCargoList(searchMap: Map<String, String>): Flowable<List<CargoItem>> {
        return ApiUtil.search(searchMap)
    }

    /**
     * id defaults to null and is passed through as is, so callers may omit it and ApiUtil decides
     * how a missing id is handled.
     */
    fun getCargoDetail(id: String? = null): Flowable<CargoItem> {
        return ApiUtil.getDetail(id)
    }

    fun deleteSubscription(taskId: String): Flowable<Boolean> {
        return ApiUtil.deleteSubscription(taskId)
    }

    fun crateSubscription(subscribedRouteMap: Map<String, String>): Flowable<SubscribedRoute> {
        return ApiUtil.createSubscription(subscribedRouteMap)
    }

    /**
     * routeMap defaults to a new empty HashMap on each call, so a caller can send only routeId
     * with no extra query parameters.
     */
    fun getSubscriptionDetailList(routeId: String, routeMap: Map<String, String> = HashMap()):
            Flowable<List<CargoItem>> {
        return ApiUtil.getSubscriptionDetailList(routeId, routeMap)
    }

    fun getSubscriptionList(): Flowable<List<SubscribedRoute>> {
        return ApiUtil.getSubscriptionList()
    }

    fun addOrUpdateVehicle(vehicleMap: Map<String, String>): Flowable<Vehicle> {
        return ApiUtil.addOrUpdateVehicle(vehicleMap)
    }

    fun getVehicleList(): Flowable<List<Vehicle>> {
        return ApiUtil.getVehicleList()
    }

    fun deleteVehicle(vehicleId: String): Flowable<Boolean> {
        return ApiUtil.deleteVehicle(vehicleId)
    }

    /**
     * The whole Vehicle object is passed through rather than an id, and the Boolean result comes
     * straight from ApiUtil.
     */
    fun toggleVehicleAvailable(vehicle: Vehicle): Flowable<Boolean> {
        return ApiUtil.toggleVehicleAvailable(vehicle)
    }

}
