/*
 * Publishes one TruckDetailUiState through a StateFlow. loadDetail fetches the truck detail and
 * the environment-level categories in parallel and stores both. The dialog openers only act once a
 * detail has loaded, and closeDialog clears the dialog.
 */
package com.GarvoZa.xunhuoapp.page.home.truckmarket

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.home.HomeRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TruckDetailViewModel : ViewModel() {

    private val _ui = MutableStateFlow(TruckDetailUiState())
    val ui: StateFlow<TruckDetailUiState> = _ui.asStateFlow()

    private val TYPE_ENV_LEVEL = "环保等级"

    fun loadDetail(id: Long) {
        viewModelScope.launch {
            // Clears any earlier error before fetching, so a retry does not keep showing stale
            // error text.
            _ui.value = _ui.value.copy(loading = true, error = null)
            // Both requests start at once, so the total wait is set by the slower one rather than
            // their sum.
            val detailDeferred = async { HomeRepository.loadCarDetail(id) }
            val envDeferred = async {
                HomeRepository.loadCategoriesByType(TYPE_ENV_LEVEL)
                    .filter { !it.catalogName.isNullOrBlank() }
            }
            val detail = detailDeferred.await()
            val envList = envDeferred.await()
            if (detail != null) {
                _ui.value = _ui.value.copy(loading = false, detail = detail, error = null, envLevels = envList)
            } else {
                // A null detail counts as failure; the category list is still kept, and any open
                // dialog is closed.
                _ui.value = _ui.value.copy(loading = false, detail = null, error = "加载失败", envLevels = envList, dialogType = null)
            }
        }
    }

    fun openAskPrice() {
        // Does nothing until a detail has loaded, so the dialog never opens without data.
        if (_ui.value.detail == null) return
        _ui.value = _ui.value.copy(dialogType = TruckDialogType.ASK_PRICE)
    }

    fun openAskInstallment() {
        if (_ui.value.detail == null) return
        _ui.value = _ui.value.copy(dialogType = TruckDialogType.INSTALLMENT)
    }

    fun closeDialog() {
        _ui.value = _ui.value.copy(dialogType = null)
    }
}
