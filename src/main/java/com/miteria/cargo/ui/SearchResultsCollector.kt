/*
 * Bridges a flow of search results into a produceState scope, where each emitted list replaces the
 * state's value.
 */
package com.miteria.cargo.ui

import androidx.compose.runtime.ProduceStateScope
import com.miteria.cargo.data.RegionSearchResult
import kotlinx.coroutines.flow.FlowCollector

internal class SearchResultsCollector(
    private val scope: ProduceStateScope<List<RegionSearchResult>>
) : FlowCollector<List<RegionSearchResult>> {

    override suspend fun emit(value: List<RegionSearchResult>) {
        scope.value = value
    }
}
