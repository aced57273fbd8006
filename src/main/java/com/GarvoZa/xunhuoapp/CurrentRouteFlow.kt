/*
 * Maps each back-stack entry from the source flow to its destination route, emitting an empty
 * string when the route is null.
 */
package com.GarvoZa.xunhuoapp

import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentRouteFlow(val source: Flow<NavBackStackEntry>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect {
            collector.emit(it.destination.route ?: "")
        }
    }
}
