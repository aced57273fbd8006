/*
 * Click callback that asks the view model to open ask-price for this car; a null id does nothing.
 */
package com.GarvoZa.xunhuoapp.home

import com.GarvoZa.xunhuoapp.api.home.CarPriceVO

internal class AskPriceAction(
    private val car: CarPriceVO,
    private val vm: TruckMarketViewModel,
) : () -> Unit {
    override fun invoke() {
        val carId: Long? = car.id
        if (carId != null) {
            vm.openAskPrice(carId)
        }
    }
}
