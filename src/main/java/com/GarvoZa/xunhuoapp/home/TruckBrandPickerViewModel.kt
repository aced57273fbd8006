/*
 * Loads the brand categories once into an observable UI state, with a loading flag set while the
 * repository call runs.
 */
package com.GarvoZa.xunhuoapp.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.home.HomeRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TruckBrandPickerViewModel : ViewModel() {

    private val _ui = MutableStateFlow(BrandPickerUIState())
    val ui: StateFlow<BrandPickerUIState> = _ui.asStateFlow()

    private val TYPE_BRAND = "品牌"

    fun loadOnce() {
        // If the filter leaves no brands, items stays empty, so a later call loads again.
        if (_ui.value.loading || _ui.value.items.isNotEmpty()) return
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true)
            val cats = HomeRepository.loadCategoriesByType(TYPE_BRAND)
            // 只保留有名称的品牌，过滤空/空白名称
            val items = cats.filter { !it.catalogName.isNullOrBlank() }
            // Builds a fresh state from defaults instead of copying, so only items and loading
            // carry over.
            _ui.value = BrandPickerUIState(items = items, loading = false)
        }
    }
}
