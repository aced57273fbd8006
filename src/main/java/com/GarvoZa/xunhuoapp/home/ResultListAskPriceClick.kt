/*
 * Binds one car to the ask-price callback, giving a no-argument click handler that forwards it.
 */
package com.GarvoZa.xunhuoapp.home

import com.GarvoZa.xunhuoapp.api.home.CarPriceVO

internal class ResultListAskPriceClick(
    private val onClickAskPrice: (CarPriceVO) -> Unit,
    private val car: CarPriceVO,
) : () -> Unit {
    override fun invoke(): Unit = onClickAskPrice(car)
}
