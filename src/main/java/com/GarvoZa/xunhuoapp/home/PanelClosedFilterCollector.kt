/*
 * Forwards to the wrapped collector only values that are Boolean true; any non-Boolean value makes
 * the cast throw.
 */
package com.GarvoZa.xunhuoapp.home

import kotlinx.coroutines.flow.FlowCollector

class PanelClosedFilterCollector<T>(
    private val collector: FlowCollector<T>
)  : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        if(value as Boolean){
            collector.emit(value)

        }
    }

}
