package com.GarvoZa.xunhuoapp.start.hotfix

import android.app.Application
import android.content.Intent
import com.GarvoZa.xunhuoapp.AppTest
import com.tencent.tinker.lib.service.AbstractResultService
import com.tencent.tinker.lib.service.PatchResult
import com.tencent.tinker.lib.service.TinkerPatchService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stub.StubServer

/** Signed in, the app fetches a newer patch for its baseline and hands it to Tinker; the applied one is not fetched again. */
class HotfixTest : AppTest() {
    /** The service that the app (or Tinker for it) asked Android to start, of [cls]. */
    private fun startedService(cls: Class<*>): Intent? {
        while (true) {
            val i = shadowOf(context as Application).nextStartedService ?: return null
            if (i.component?.className == cls.name) return i
        }
    }

    @Test
    fun aNewerPatchIsDownloadedAndHandedToTinkerOnceSignedIn() {
        launch(StubServer.TEST_MOBILE)
        var patching: Intent? = null
        waitUntil("the patch handed to Tinker") { patching = patching ?: startedService(TinkerPatchService::class.java); patching != null }
        val patch = File(context.filesDir, "tinker/patch.apk")
        assertEquals(patch.absolutePath, TinkerPatchService.getPatchPathExtra(patching))
        assertTrue(patch.exists())
        assertTrue(server.requests.any { it.path == "/app-api/system/app/patch/get" && it.query["version"] == "2.3.0" })
        assertTrue(server.requests.any { it.path == "/patch/2.3.0-p1.apk" })
        waitUntil("the pending patch code") { runBlocking { getPendingPatchCode(context) } == "2.3.0-p1" }

        // Tinker's patch process has applied it: its result reaches the app's result service
        AbstractResultService.runResultService(context, PatchResult().apply { isSuccess = true; rawPatchFilePath = patch.absolutePath },
            XkTinkerResultService::class.java.name)
        Robolectric.buildService(XkTinkerResultService::class.java, startedService(XkTinkerResultService::class.java)).create().startCommand(0, 1)
        waitUntil("the applied patch code") { runBlocking { getAppliedPatchCode(context) } == "2.3.0-p1" && !patch.exists() }

        // the next start asks again, and the same patch code is not fetched again
        scenario!!.close()
        launch(StubServer.TEST_MOBILE)
        waitUntil("the patch query") { server.requests.any { it.path == "/app-api/system/app/patch/get" } }
        settle(2000)
        assertFalse(server.requests.any { it.path.startsWith("/patch/") })
        assertEquals(null, startedService(TinkerPatchService::class.java))
    }
}
