/*
 * Loads the help catalog once, when the view model is created, and exposes it as
 * Compose-observable state. The screen reads uiState and calls selectFirst to switch categories.
 * Every change goes through setState, which swaps the whole immutable state for a modified copy so
 * observers recompose.
 */
package com.GarvoZa.xunhuoapp.page.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.GarvoZa.xunhuoapp.api.profile.HelpCenterRepository

import kotlinx.coroutines.launch

class HelpCenterViewModel(
    private val repo: HelpCenterRepository = HelpCenterRepository()
) : ViewModel() {

    /**
     * Starts as loading so the screen shows no idle empty list before the first fetch finishes.
     */
    var uiState by mutableStateOf(HelpCenterUiState(loading = true))
        private set

    init {
        loadData()
    }

    private inline fun setState(reduce: HelpCenterUiState.() -> HelpCenterUiState) {
        uiState = uiState.reduce()
    }

    private fun loadData() {
        viewModelScope.launch {
            setState { copy(loading = true, errorMsg = null) }
            repo.fetchHelpList()
                .onSuccess { data ->
                    setState {
                        // A successful load resets the selection to the first category.
                        copy(
                            loading = false,
                            list = data,
                            firstIndex = 0,
                            errorMsg = null
                        )
                    }
                }
                .onFailure {
                    // Falls back to a fixed message when the exception has none; the previous list
                    // is kept.
                    setState { copy(loading = false, errorMsg = it.message ?: "加载失败") }
                }
        }
    }

    fun selectFirst(index: Int) {
        // Reselecting the current category and out-of-range indexes both leave state untouched.
        if (index == uiState.firstIndex) return
        if (index in uiState.list.indices) {
            setState { copy(firstIndex = index) }
        }
    }
}
