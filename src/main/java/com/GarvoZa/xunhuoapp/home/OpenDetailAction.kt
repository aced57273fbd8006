/*
 * Click callback that opens the detail screen for this car; a null id does nothing.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.navigation.NavController
import com.GarvoZa.xunhuoapp.api.home.CarPriceVO

internal class OpenDetailAction(
    private val car: CarPriceVO,
    private val nav: NavController,
) : () -> Unit {
    override fun invoke() {
        val carId: Long? = car.id
        if (carId != null) {
            // The id is a path segment, so id 7 gives truck_detail/7, and no pop options are set.
            nav.navigate(
                route = "truck_detail/" + carId
            )
        }
    }
}
