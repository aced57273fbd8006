/*
 * Binds one car to the item-click callback, giving a no-argument handler that forwards it.
 */
package com.GarvoZa.xunhuoapp.home

import com.GarvoZa.xunhuoapp.api.home.CarPriceVO

internal class ResultListCarClick(
    private val onClickItem: (CarPriceVO) -> Unit,
    private val car: CarPriceVO,
) : () -> Unit {
    override fun invoke(): Unit = onClickItem(car)
}
