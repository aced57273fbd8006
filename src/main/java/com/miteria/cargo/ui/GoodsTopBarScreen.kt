/*
 * Builds a stateless header for a goods list by stacking a sort and filter bar, a from/to address
 * selector and, when tags are selected, a row of removable tag chips. Every value comes from the
 * caller and every user action is passed straight back through a callback, so the caller must
 * update its state for the screen to change.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.miteria.cargo.viewmodel.SortType

/**
 * The sort type defaults to LATEST, and the callbacks with `{}` defaults do nothing when the
 * caller leaves them out.
 */
@Composable
fun GoodsTopBarScreen(
    fromProvince: String,
    fromCity: String,
    toProvince: String,
    toCity: String,
    type: SortType = SortType.LATEST,
    selectedTags: List<String>,
    onTagRemoved: (String) -> Unit,
    // 排序和筛选
    onSortTypeChanged: (SortType) -> Unit = {},
    onFilterClick: () -> Unit = {},
    // 地址点击
    onFromClick: () -> Unit = {},
    onToClick: () -> Unit = {},
    onSwap: () -> Unit = {}
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Transparent) // 增加整体背景
    ) {
        // 排序和筛选条件
        SortFilterBar(
            currentSort = type,
            onSortChange = onSortTypeChanged,
            onFilterClick = onFilterClick
        )

        // In the address selector below, a city equal to "全省" is swapped for its province name, so
        // province "广东" with city "全省" shows "广东", while any other city is shown as given.
        Spacer(modifier = Modifier.height(8.dp))

        // 地址选择
        AddressSelection(
            fromLocation = if (fromCity == "全省") fromProvince else fromCity,
            toLocation = if (toCity == "全省") toProvince else toCity,
            onFromClick = onFromClick,
            onToClick = onToClick,
            onSwap = onSwap,
            modifier = Modifier.fillMaxWidth(),
            forTruck = true
        )

        // The tag row is only composed when selectedTags is non-empty, so an empty list leaves
        // only this 12dp gap.
        Spacer(modifier = Modifier.height(12.dp))

        // 如果有筛选出现已选的标签卡，并可以删除

        if (selectedTags.isNotEmpty()) {
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 0.dp, bottom = 12.dp, end = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each chip's remove lambda captures its own tag string, so onTagRemoved gets that
                // text, and two equal strings report the same value.
                items(selectedTags) { tag ->
                    SelectedTagItem(
                        text = tag,
                        onRemove = { onTagRemoved(tag) }
                    )
                }
            }
        }
    }
}
