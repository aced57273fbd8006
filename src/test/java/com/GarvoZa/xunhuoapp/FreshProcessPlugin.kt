package com.GarvoZa.xunhuoapp

import com.miteria.cargo.data.Address
import com.miteria.cargo.data.FilterCriteria
import com.miteria.cargo.viewmodel.CargoListTab
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.RuntimeEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import stub.StubServer

/**
 * Robolectric builds the manifest's Application again for each test in one class loader, where a
 * phone starts a new process: before each test this clears what lives once per process (Tinker's
 * instance; RegionRepository, which XkApplicationLike.onTerminate disposes after the test before,
 * a call a phone never makes; FileProvider's roots, which name the test before's data folder; the
 * tokens held in memory; the voice wake capsule and wake receiver; the last location fix, which the
 * chat's guides read; the DataStores, bound to the test before's Application and data folder; the cargo
 * hall's AppContainer, whose saved filter and FilterPreferences are the test before's) and starts the stand-in server, so that the host setting points the app at it
 * before any client is built.
 */
class FreshProcessPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        fun field(cls: String, name: String) = Class.forName(cls).getDeclaredField(name).apply { isAccessible = true }
        field("com.tencent.tinker.lib.tinker.Tinker", "sInstance").set(null, null)
        field("com.tencent.tinker.lib.tinker.Tinker", "sInstalled").setBoolean(null, false)
        field("com.miteria.cargo.repository.RegionRepository", "sInstance").set(null, null)
        // the last location fix and the last share link live once per process
        field("com.GarvoZa.xunhuoapp.utils.LocationStore", "latest").set(null, null)
        listOf("lastUrl", "lastKey").forEach { field("com.GarvoZa.xunhuoapp.page.chat.ShareLinkCache", it).set(null, null) }
        (field("androidx.core.content.FileProvider", "sCache").get(null) as MutableMap<*, *>).clear()
        Class.forName("com.GarvoZa.xunhuoapp.api.AuthTokenProvider").getMethod("clear").invoke(null)
        Class.forName("com.GarvoZa.xunhuoapp.voice.VoiceWakeOverlayState").let { it.getMethod("hide").invoke(it.getField("INSTANCE").get(null)) }
        field("com.GarvoZa.xunhuoapp.voice.VoiceWakeManager", "receiverRegistered").setBoolean(null, false)
        listOf("auth.AuthDataStoreKt" to "authDataStore", "start.hotfix.HotfixPrefsKt" to "hotfixDataStore").forEach { (cls, name) ->
            val delegate = field("com.GarvoZa.xunhuoapp.$cls", "$name\$delegate").get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
        // the cargo hall's AppContainer (built on the context that the app sets): its state empty, its FilterPreferences reading this test's data folder
        if (field("com.miteria.cargo.core.ServiceLocator", "context").get(null) != null) {
            val container = "com.miteria.cargo.core.AppContainer"
            mapOf("_filterCriteria" to FilterCriteria(), "_vehicles" to emptyList<Any>(), "_cargoListTab" to CargoListTab.ALL_CARGO, "_isLoading" to false)
                .forEach { (name, value) -> (field(container, name).get(null) as MutableStateFlow<Any?>).value = value }
            val prefs = field(container, "filterPreferences").get(null)
            val filters = "com.miteria.cargo.data.FilterPreferences"
            field(filters, "sharedPreferences\$delegate").set(prefs, lazy { RuntimeEnvironment.getApplication().getSharedPreferences("filter_preferences", 0) })
            mapOf("_filterCriteria" to FilterCriteria(), "_filterAddress" to Address(), "_filterHomeAddress" to Address(), "_filterSubscriptionAddress" to Address())
                .forEach { (name, value) -> (field(filters, name).get(prefs) as MutableStateFlow<Any?>).value = value }
        }
        StubServer.shared()
    }
}
