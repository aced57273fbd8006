/*
 * Draws one lazy-list row for a given index: it takes the vehicle at that index and shows it as a
 * card with edit, delete and usage-toggle actions.
 */
package com.miteria.cargo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.miteria.cargo.data.Vehicle

internal class VehicleListItemContent(
    private val items: List<Vehicle>,
    private val onEditVehicle: (Vehicle) -> Unit,
    private val onDeleteVehicle: (Vehicle) -> Unit,
    private val onToggleUsage: (Vehicle) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val vehicle = items[index]
        VehicleItemCard(
            vehicle,
            { onEditVehicle(vehicle) },
            { onDeleteVehicle(vehicle) },
            { onToggleUsage(vehicle) },
        )
    }
}
