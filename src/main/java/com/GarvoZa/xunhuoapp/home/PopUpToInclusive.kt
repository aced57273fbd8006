/*
 * Pop-up-to setting that also removes the target destination itself; CalculatorNavOptions uses it.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : Function1<PopUpToBuilder, Unit> {
    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
