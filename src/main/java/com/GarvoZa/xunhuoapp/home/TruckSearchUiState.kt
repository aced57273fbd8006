/*
 * Immutable snapshot of the truck search screen: the text field with its selection, saved history,
 * result rows, display mode, a list loading flag, and a separate ask-price loading, detail and
 * error trio.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.ui.text.input.TextFieldValue

import com.GarvoZa.xunhuoapp.api.home.CarPriceVO
import com.GarvoZa.xunhuoapp.api.home.TradeCarQueryPriceVO

data class TruckSearchUiState(
    val keyword: TextFieldValue = TextFieldValue(""),
    val history: List<String> = emptyList(),
    val list: List<CarPriceVO> = emptyList(),
    val loading: Boolean = false,
    val mode: TruckSearchMode = TruckSearchMode.HISTORY,
    val askPriceLoading: Boolean = false,
    val askPriceDetail: TradeCarQueryPriceVO? = null,
    val askPriceError: String? = null
)
