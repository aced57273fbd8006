/*
 * Returns the activity's view model store on each invocation, so the lookup happens at call time.
 */
package com.GarvoZa.xunhuoapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProvider(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
