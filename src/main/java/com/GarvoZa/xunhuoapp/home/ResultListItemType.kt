package com.GarvoZa.xunhuoapp.home

import com.GarvoZa.xunhuoapp.api.home.CarPriceVO

/**
 * Every valid index yields null, so all rows share one content type.
 */
class ResultListItemType(
    private val items: List<CarPriceVO>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items have no content type; the lookup only checks the index.
        items[index]
        return null
    }
}
