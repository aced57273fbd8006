/*
 * A Flow that collects upstream through GrowthFilterCollector, so each collector sees only values
 * above oldSize.
 */
package com.GarvoZa.xunhuoapp.page.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class GrowthFilterFlow(
    private val upstream: Flow<Int>,
    private val oldSize: Int,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(GrowthFilterCollector(collector, oldSize))
    }
}
