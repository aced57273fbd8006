/*
 * Starts a hotfix check once the user is authenticated, and does nothing for any other auth state.
 */
package com.GarvoZa.xunhuoapp

import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.GarvoZa.xunhuoapp.auth.AuthState
import kotlinx.coroutines.launch

internal fun observeAuthState(
    authState: AuthState,
    activity: MainActivity,
) {
    if (authState is AuthState.Authenticated) {
        Log.i("111", "进入检查热更新")
        // Uses the process lifecycle scope rather than the activity's, so the check is not tied to
        // the activity's lifetime.
        ProcessLifecycleOwner.get().lifecycleScope.launch {
            HotfixApplier(activity).start()
        }
    }
}
