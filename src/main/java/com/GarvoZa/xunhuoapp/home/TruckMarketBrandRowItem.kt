/*
 * Shows the popular-brand quick row as a lazy-list item. It reads the brands and the selected id
 * from the current UI state, and sends a tapped brand to the view model.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.GarvoZa.xunhuoapp.api.home.CategoryVO

/** 列表中的品牌快捷行：点击品牌时交给 [vm] 选中。 */
@Composable
fun LazyItemScope.TruckMarketBrandRowItem(
    vm: TruckMarketViewModel,
    uiState: State<CarPriceUIState>,
) {
    val ui = uiState.value
    val brands = ui.popularBrands
    val selectedBrandId = ui.selectedBrandId
    // The lambda is keyed on vm, so BrandQuickRow gets the same instance across recompositions. It
    // passes on only the brand's id.
    val onBrandSelect = remember(vm) { { b: CategoryVO -> vm.selectBrand(b.id) } }
    BrandQuickRow(
        brands = brands,
        selectedId = selectedBrandId,
        onSelect = onBrandSelect,
        modifier = Modifier.padding(horizontal = 12.dp),
    )
}
