/*
 * Hands out the activity's default view model factory, read when invoked rather than captured at
 * construction.
 */
package com.GarvoZa.xunhuoapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ViewModelFactoryProvider(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
