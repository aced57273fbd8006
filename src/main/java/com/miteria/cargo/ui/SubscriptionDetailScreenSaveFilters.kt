/*
 * Turns the current filter state into filter criteria and passes them, with the caller's coroutine
 * scope, to the app container to save.
 */
package com.miteria.cargo.ui

import com.miteria.cargo.core.AppContainer
import com.miteria.cargo.filter.FilterState
import kotlinx.coroutines.CoroutineScope

internal fun saveFilters(filterState: FilterState, scope: CoroutineScope) {
    AppContainer.saveFilterCriteria(filterState.toFilterCriteria(), scope)
}
