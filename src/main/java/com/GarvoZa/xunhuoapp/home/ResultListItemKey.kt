/*
 * Turns an (index, car) key function into an index-only lookup by fetching items[index].
 */
package com.GarvoZa.xunhuoapp.home

import com.GarvoZa.xunhuoapp.api.home.CarPriceVO

class ResultListItemKey(
    private val key: (Int, CarPriceVO) -> Any,
    private val items: List<CarPriceVO>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
