/*
 * Click callback that navigates to the calculator for this car and applies CalculatorNavOptions; a
 * null id does nothing.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.api.home.CarPriceVO

internal class OpenCalculatorAction(
    private val car: CarPriceVO,
    private val nav: NavController,
) : () -> Unit {
    override fun invoke() {
        val carId: Long? = car.id
        if (carId != null) {
            // The id goes in as a query argument, so id 42 gives the route truck_calculator?id=42.
            nav.navigate(
                route = "truck_calculator?id=" + carId, builder = CalculatorNavOptions
            )
        }
    }
}
