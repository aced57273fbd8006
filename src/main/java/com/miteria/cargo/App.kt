/*
 * Application class that records the base context in ServiceLocator as early as possible, creates
 * the RegionRepository singleton at startup and releases it and the AmapService singleton on
 * termination.
 */
package com.miteria.cargo

import android.app.Application
import android.content.Context

import com.miteria.cargo.core.ServiceLocator
import com.miteria.cargo.repository.RegionRepository
import com.miteria.cargo.service.AmapService

class App : Application() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Set here, before onCreate, so code run from onCreate can already use
        // ServiceLocator.context.
        base?.let { ServiceLocator.context = it }
    }

    override fun onCreate() {
        super.onCreate()
        RegionRepository.getInstance()
    }

    override fun onTerminate() {
        super.onTerminate()
        RegionRepository.getInstance().dispose()
        AmapService.getInstance(this).destroy()
    }
}
