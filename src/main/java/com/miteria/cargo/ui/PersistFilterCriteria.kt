/*
 * Saves the current filters by converting the filter state to criteria and handing them, together
 * with the caller's coroutine scope, to the app container.
 */
package com.miteria.cargo.ui

import com.miteria.cargo.core.AppContainer
import com.miteria.cargo.filter.FilterState
import kotlinx.coroutines.CoroutineScope

internal fun persistFilterCriteria(
    filterState: FilterState,
    coroutineScope: CoroutineScope
) {
    AppContainer.saveFilterCriteria(
        filterState.toFilterCriteria(),
        coroutineScope
    )
}
