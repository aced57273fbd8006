/*
 * Stand-in for the JPush Android client (no registry serves it): the service the app declares for
 * the SDK; the stand-in needs nothing from it.
 */
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class JCommonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
