/*
 * Draws one lazy-list row, which is the search result at index followed by a thin divider.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.miteria.cargo.data.RegionSearchResult
import com.miteria.cargo.theme.CargoColors

@Composable
internal fun LazyItemScope.SearchResultListItem(
    items: List<RegionSearchResult>,
    searchQuery: String,
    onSearchResultClicked: (RegionSearchResult) -> Unit,
    index: Int
) {
    // The index must lie within items, or this lookup throws.
    val result = items[index]
    // The enabled state follows the province's enable flag, and a click passes the looked-up
    // result rather than the index.
    SearchResultItem(
        result = result,
        query = searchQuery,
        enabled = result.province.enable,
        onSearchResultClicked = {
            onSearchResultClicked(result)
        }
    )

    HorizontalDivider(
        thickness = 0.5.dp,
        color = CargoColors.COLOR_FFF0F0F0
    )
}
