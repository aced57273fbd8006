/*
 * Creates the patch API from the shared Retrofit client and passes it, with the activity, to
 * HotfixManager.
 */
package com.GarvoZa.xunhuoapp

import com.GarvoZa.xunhuoapp.api.ApiClient
import com.GarvoZa.xunhuoapp.start.hotfix.HotfixManager
import com.GarvoZa.xunhuoapp.start.hotfix.SystemAppPatchApi

class HotfixApplier(
    private val activity: MainActivity,
) {
    suspend fun start() {
        // Every failure is caught and dropped, so start does not throw.
        runCatching {
            val api = ApiClient.retrofit.create(SystemAppPatchApi::class.java)
            HotfixManager.applySilently(activity, api)
        }
    }
}
