/*
 * Draws one row of the result list by looking up the car at the given index and showing it in a
 * padded TruckListRow. The row's tap and ask-price actions go through handler objects bound to
 * that car. Every row except the last gets a spaced divider below it.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.GarvoZa.xunhuoapp.api.home.CarPriceVO

class ResultListItemContent(
    private val items: List<CarPriceVO>,
    private val onClickItem: (CarPriceVO) -> Unit,
    private val onClickAskPrice: (CarPriceVO) -> Unit,
    private val list: List<CarPriceVO>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items, so the caller must pass an index taken from items.
        val car = items[index]
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Color.White),
        ) {
            TruckListRow(
                car,
                remember(onClickItem, car) { ResultListCarClick(onClickItem, car) },
                remember(onClickAskPrice, car) { ResultListAskPriceClick(onClickAskPrice, car) },
                Modifier.padding(horizontal = 12.dp),
            )
            // The check uses list, not items. With a 3-car list, rows 0 and 1 get a divider and
            // row 2 does not.
            if (index != list.lastIndex) {
                Spacer(modifier = Modifier.height(12.dp))
                Divider(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    thickness = 0.8.dp,
                    color = Color(0xFFF3F5F7),
                )
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}
