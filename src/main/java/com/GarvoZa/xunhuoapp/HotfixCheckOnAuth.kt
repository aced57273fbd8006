package com.GarvoZa.xunhuoapp

import android.util.Log
import androidx.compose.runtime.State
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.GarvoZa.xunhuoapp.auth.AuthState
import kotlinx.coroutines.launch

class HotfixCheckOnAuth(
    private val authState: State<AuthState>,
    private val activity: MainActivity,
) {
    fun start() {
        // Checked once at call time. A later sign-in needs another call.
        if (authState.value is AuthState.Authenticated) {
            Log.i("111", "进入检查热更新")
            // Runs in the process lifecycle scope, so it outlives this activity.
            ProcessLifecycleOwner.get().lifecycleScope.launch {
                HotfixApplier(activity).start()
            }
        }
    }
}
