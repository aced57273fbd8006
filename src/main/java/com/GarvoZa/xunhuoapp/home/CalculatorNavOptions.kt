/*
 * Navigation options that pop the back stack up to truck_market, removing that entry too, when the
 * calculator opens.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.navigation.NavOptionsBuilder

internal object CalculatorNavOptions : Function1<NavOptionsBuilder, Unit> {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo(route = "truck_market", popUpToBuilder = PopUpToInclusive)
    }
}
