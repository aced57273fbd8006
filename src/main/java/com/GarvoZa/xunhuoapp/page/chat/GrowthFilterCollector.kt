/*
 * Wraps a collector so only values strictly above oldSize reach it; equal or smaller ones are
 * silently dropped.
 */
package com.GarvoZa.xunhuoapp.page.chat

import kotlinx.coroutines.flow.FlowCollector

internal class GrowthFilterCollector(
    private val collector: FlowCollector<Int>,
    private val oldSize: Int,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > oldSize) collector.emit(value)
    }
}
