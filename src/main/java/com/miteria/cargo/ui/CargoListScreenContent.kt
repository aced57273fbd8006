/*
 * Renders the body of the cargo list in one of three states, tried in order: a centred loading
 * indicator with 加载中..., a tappable empty picture with emptyText, or a lazy list of cargo cards.
 * The caller owns listState and the paging flags; this composable only reads them and reports taps
 * through onItemClick and onRetry.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GarvoZa.xunhuoapp.R
import com.miteria.cargo.data.CargoItem
import com.miteria.cargo.theme.CargoColors
import com.miteria.cargo.widget.CargoLoadingIndicator

/**
 * The list inside CargoListScreen's pull-to-refresh: the dots while the first page loads, the empty
 * state (a tap on it retries), else the cards with [bottomTip] under the last page.
 */
@Composable
fun CargoListScreenContent(
    isLoading: Boolean,
    cargoList: List<CargoItem>,
    listState: LazyListState,
    onItemClick: (CargoItem) -> Unit,
    noMoreData: Boolean,
    emptyText: String,
    hasMore: Boolean,
    onAddClick: () -> Unit,
    bottomTip: String = "",
    onRetry: () -> Unit = onAddClick,
) {
    // The branches are tried top to bottom, so loading hides the list only while nothing is loaded
    // yet; a reload with cards already on screen keeps showing them.
    when {
        isLoading && cargoList.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CargoLoadingIndicator(CargoColors.PRICE_COLOR)
                Spacer(Modifier.height(16.dp))
                Text("加载中...", color = CargoColors.COLOR_FF323232, fontSize = 14.sp)
            }
        }
        // Reached only when not loading and the list is empty; the whole area is the tap target,
        // and onRetry falls back to onAddClick when no retry handler is passed.
        cargoList.isEmpty() -> Box(Modifier.fillMaxSize().clickable(onClick = onRetry), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(painterResource(R.mipmap.ic_subscription_empty), emptyText, Modifier.height(150.dp))
                Text(emptyText, color = CargoColors.COLOR_FF4B4A4E, fontSize = 15.sp)
            }
        }
        else -> LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each card is built from its index into cargoList, with the current item scope passed
            // along.
            items(cargoList.size) { index ->
                CargoListItemContent(this, index, cargoList, onItemClick)
            }
            // The tip appears only once paging is done, by either flag, and a non-empty text was
            // given; for example noMoreData = false with hasMore = false still shows it, while an
            // empty bottomTip never does.
            if ((noMoreData || !hasMore) && bottomTip.isNotEmpty()) {
                item {
                    Text(
                        bottomTip,
                        Modifier.fillMaxWidth().padding(vertical = 12.dp),
                        color = CargoColors.COLOR_FFB2B2B5,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
