/*
 * Renders the home screen's floating filter bar as a lazy-list item by reading the address filter,
 * selected tags, sort type and visibility from shared Compose state and handing them, with
 * callbacks, to HomeFloatBar. The callbacks write back into that shared state: sort changes and
 * address saves go through ViewModelHome, region taps set the selection type and picker flag, and
 * tag removal updates FilterState and restarts a coroutine job. The job holder is shared, so each
 * tag removal cancels the job launched before it.
 */
package com.GarvoZa.xunhuoapp.page.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.miteria.cargo.data.Address
import com.miteria.cargo.filter.FilterState
import com.miteria.cargo.viewmodel.SortType
import com.miteria.cargo.viewmodel.ViewModelHome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class HomeScreenFloatBarItem(
    private val filterState: FilterState,
    private val homeViewModel: ViewModelHome,
    private val nav: NavController,
    private val filterHomeAddress: State<Address>,
    private val coroutineScope: CoroutineScope,
    private val scope: CoroutineScope,
    private val homeSortType: State<SortType>,
    private val needShowFloatBar: MutableState<Boolean>,
    private val currentSelectionType: MutableState<String>,
    private val showRegionPicker: MutableState<Boolean>,
    private val job: MutableState<Job?>
) {
    /**
     * Declared as an operator extension on LazyItemScope, so it can be called like a function
     * inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        val selectedTags = filterState.selectedTags
        // Reading each .value during composition subscribes this item to that state, so a change
        // to the address, sort type or visibility recomposes it.
        val filterFromProvince = filterHomeAddress.value.fromProvince
        val filterFromCity = filterHomeAddress.value.fromCity
        val filterToProvince = filterHomeAddress.value.toProvince
        val filterToCity = filterHomeAddress.value.toCity
        val currentSortType = homeSortType.value
        val showFloatBar = needShowFloatBar.value
        // Keying remember on the ViewModel keeps the same lambda across recompositions, so
        // HomeFloatBar does not get a new callback each time.
        val onSortTypeChange = remember(homeViewModel) {
            { type: SortType ->
                homeViewModel.setHomeSortType(type)
                // Makes the lambda return Unit whatever setHomeSortType returns, giving it the
                // type (SortType) -> Unit.
                Unit
            }
        }
        val onNavigateToFilter = remember(nav) {
            { nav.navigate("goods_filter") }
        }
        val onFilterFromClick = remember {
            {
                // Records that the origin side was tapped, then raises the region picker flag.
                currentSelectionType.value = "FROM"
                showRegionPicker.value = true
            }
        }
        val onFilterToClick = remember {
            {
                currentSelectionType.value = "TO"
                showRegionPicker.value = true
            }
        }
        // Despite its name, this callback runs the swap-and-save below and is passed to
        // HomeFloatBar as onSwapCities.
        val onClearFilter = remember(filterHomeAddress, homeViewModel) {
            { saveFilterHomeAddress(homeViewModel, filterHomeAddress) }
        }
        val onRemoveTag = remember(filterState, coroutineScope, scope) {
            { tag: String ->
                removeFilterTag(filterState, coroutineScope, job, scope, tag)
                Unit
            }
        }
        HomeFloatBar(
            selectedTags = selectedTags,
            fromProvince = filterFromProvince,
            fromCityName = filterFromCity,
            toProvince = filterToProvince,
            toCityName = filterToCity,
            sortType = currentSortType,
            onSortTypeChange = onSortTypeChange,
            onOpenFilter = onNavigateToFilter,
            onTapFromCity = onFilterFromClick,
            onTapToCity = onFilterToClick,
            onSwapCities = onClearFilter,
            onRemoveTag = onRemoveTag,
            showFloatBar = showFloatBar
        )
    }

    // Saves the address with origin and destination swapped
    private fun saveFilterHomeAddress(
        viewModel: ViewModelHome,
        filterHomeAddress: State<Address>
    ) {
        // The copy arguments are positional, so the result depends on the order of Address's first
        // six constructor parameters.
        viewModel.saveFilterHomeAddress(
            filterHomeAddress.value.copy(
                filterHomeAddress.value.toProvince,
                filterHomeAddress.value.toCity,
                filterHomeAddress.value.toDistrict,
                filterHomeAddress.value.fromProvince,
                filterHomeAddress.value.fromCity,
                filterHomeAddress.value.fromDistrict
            )
        )
    }

    private fun removeFilterTag(
        filterState: FilterState,
        coroutineScope: CoroutineScope,
        job: MutableState<Job?>,
        scope: CoroutineScope,
        tag: String
    ) {
        filterState.removeTag(tag)
        // Cancelling the previous job first keeps only the latest one running: removing two tags
        // in quick succession cancels the first job and leaves only the second.
        job.value?.cancel()
        job.value = coroutineScope.launch { filterTagJob(filterState, scope) }
    }
}
