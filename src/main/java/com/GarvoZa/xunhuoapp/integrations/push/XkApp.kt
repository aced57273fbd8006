/*
 * Initializes the vivo push client at most once per process, and only on vivo or iQOO devices. It
 * agrees to the privacy statement, initializes the client and turns push on. When the state is 0,
 * it asks for the registration id, which is only logged. The guard flag is set before the brand
 * check, so later calls return at once on every brand.
 */
package com.GarvoZa.xunhuoapp.integrations.push

import android.content.Context
import android.os.Build
import android.util.Log

import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener
import com.vivo.push.util.VivoPushException

class XkApp  {
    companion object {
        private var vivoPushInited = false
        fun initVivoPush(context: Context) {
            // The flag is set before any work is done, so a failed initialization is not retried
            // by a later call.
            if (vivoPushInited) return
            vivoPushInited = true
            val appCtx = context.applicationContext
            if (!isVivoBrand()) {
                Log.d("VIVO_PUSH", "not vivo brand, skip init")
                return
            }
            try {
                val config = PushConfig.Builder().agreePrivacyStatement(true).build()
                PushClient.getInstance(appCtx).initialize(config)
                PushClient.getInstance(appCtx).turnOnPush(object : IPushActionListener {
                    override fun onStateChanged(state: Int) {
                        Log.d("VIVO_PUSH", "turnOnPush state = $state")
                        // Only state 0 leads to the regId query; every other state is just logged.
                        if (state == 0) {
                            PushClient.getInstance(appCtx).getRegId(object : IPushQueryActionListener {
                                override fun onSuccess(regid: String?) {
                                    Log.d("VIVO_PUSH", "regId = $regid")
                                }
                                override fun onFail(errCode: Int?) {
                                    Log.w("VIVO_PUSH", "getRegId fail, code=$errCode")
                                }
                            })
                        }
                    }
                })
            } catch (e: VivoPushException) {
                Log.w("VIVO_PUSH", "init config error: ${e.message}")
            } catch (t: Throwable) {
                Log.w("VIVO_PUSH", "init failed: ${t.message}")
            }
        }

        private fun isVivoBrand(): Boolean {
            // Null Build fields become "" and both fields are lowercased. Matching is therefore a
            // case-insensitive substring test, so "iQOO" or "VIVO" both match.
            val brand = Build.BRAND?.lowercase().orEmpty()
            val manufacturer = Build.MANUFACTURER?.lowercase().orEmpty()
            return brand.contains("vivo") || brand.contains("iqoo") || manufacturer.contains("vivo") || manufacturer.contains("iqoo")
        }
    }
}
