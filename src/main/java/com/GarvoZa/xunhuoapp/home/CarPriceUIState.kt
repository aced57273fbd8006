/*
 * Immutable screen state for car price browsing: brand lists, the chosen brand, car type and sale
 * status filters, and a paged price list with its total.
 */
package com.GarvoZa.xunhuoapp.home

import com.GarvoZa.xunhuoapp.api.home.CarPriceVO
import com.GarvoZa.xunhuoapp.api.home.CategoryVO
import com.GarvoZa.xunhuoapp.api.home.TradeCarQueryPriceVO

/**
 * Every field has a default, so CarPriceUIState() gives an empty list on page 1 with zero total,
 * all flags false, and every selection and message null.
 */
data class CarPriceUIState(
    val popularBrands: List<CategoryVO> = emptyList(),
    val allBrands: List<CategoryVO> = emptyList(),
    val selectedBrandId: Long? = null,
    val selectedBrandName: String? = null,
    val carTypes: List<CategoryVO> = emptyList(),
    val selectedCarTypeId: Long? = null,
    val selectedSaleStatus: Int? = null,
    val items: List<CarPriceVO> = emptyList(),
    val pageNo: Int = 1,
    val total: Int = 0,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val refreshing: Boolean = false,
    val keyword: String? = null,
    val askPriceLoading: Boolean = false,
    val carPrice: TradeCarQueryPriceVO? = null,
    val errorMessage: String? = null
)
