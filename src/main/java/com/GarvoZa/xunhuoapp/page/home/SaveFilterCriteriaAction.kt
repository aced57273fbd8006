/*
 * Turns the current filter state into criteria and saves them through `AppContainer` with the
 * given scope.
 */
package com.GarvoZa.xunhuoapp.page.home

import com.miteria.cargo.core.AppContainer

// 保存当前筛选条件
internal class SaveFilterCriteriaAction(
    private val filterState: com.miteria.cargo.filter.FilterState,
    private val scope: kotlinx.coroutines.CoroutineScope,
) {
    suspend operator fun invoke() {
AppContainer.saveFilterCriteria(filterState.toFilterCriteria(), scope)
    }
}
