/*
 * Immutable state for the truck detail screen; the view model replaces it through copy, and a null
 * dialogType means no dialog is open.
 */
package com.GarvoZa.xunhuoapp.page.home.truckmarket

import com.GarvoZa.xunhuoapp.api.home.CategoryVO
import com.GarvoZa.xunhuoapp.api.home.TradeCarQueryPriceVO

data class TruckDetailUiState(
    val loading: Boolean = false,
    val detail: TradeCarQueryPriceVO? = null,
    val error: String? = null,
    val envLevels: List<CategoryVO> = emptyList(),
    val dialogType: TruckDialogType? = null,
)
