/*
 * Passes on only the route strings equal to "home" and drops all others; collection ends when the
 * source flow ends.
 */
package com.GarvoZa.xunhuoapp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HomeRouteFilterFlow(val source: Flow<String>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect {
            if (it == "home") {
                collector.emit(it)
            }
        }
    }
}
