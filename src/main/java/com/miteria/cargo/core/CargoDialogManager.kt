package com.miteria.cargo.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Dialog manager - singleton for global dialog state management
 */
@Suppress("unused")
internal object CargoDialogManager {
    
    /**
     * List order is the order dialogs were shown; new entries are appended, so the most recent one
     * is last.
     */
    private val _dialogs = MutableStateFlow<List<CargoDialogData>>(emptyList())
    internal val dialogs: StateFlow<List<CargoDialogData>> = _dialogs.asStateFlow()
    
    /**
     * Show dialog (ensures unique ID)
     */
    internal fun showDialog(data: CargoDialogData) {
        // update retries this lambda if the list changed concurrently, so the id check and append
        // act as one step. A second show with an id already present leaves the list as is.
        _dialogs.update { current ->
            if (current.any { it.id == data.id }) {
                current // Already exists, don't add duplicate
            } else {
                current + data
            }
        }
    }
    
    /**
     * Dismiss dialog by ID
     */
    internal fun dismiss(id: String) {
        // An id not in the list leaves its contents unchanged.
        _dialogs.update { current ->
            current.filter { it.id != id }
        }
    }
    
    /**
     * Dismiss all dialogs
     */
    internal fun dismissAll() {
        _dialogs.value = emptyList()
    }
}
