package com.GarvoZa.xunhuoapp

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import stub.StubServer

/**
 * Robolectric builds the manifest's Application again for each test in one class loader, where a
 * phone starts a new process; Tinker allows one instance per process. Before each test this clears
 * it, as a new process would, and starts the stand-in server, so that the host setting points the
 * app at it before any client is built.
 */
class FreshProcessPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val tinker = Class.forName("com.tencent.tinker.lib.tinker.Tinker")
        tinker.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        tinker.getDeclaredField("sInstalled").apply { isAccessible = true }.setBoolean(null, false)
        StubServer.shared()
    }
}
