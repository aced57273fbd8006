/*
 * Binds one car's platform to a click callback, passing an empty string when platform is null.
 */
package com.GarvoZa.xunhuoapp.home

import com.GarvoZa.xunhuoapp.api.home.CarPriceVO

internal class SuggestPlatformClick(
    private val onClickPlatform: (String) -> Unit,
    private val item: CarPriceVO,
) : () -> Unit {
    override fun invoke(): Unit = onClickPlatform(item.platform.orEmpty())
}
