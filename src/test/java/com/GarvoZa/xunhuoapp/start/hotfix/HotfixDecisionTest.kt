package com.GarvoZa.xunhuoapp.start.hotfix

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Which patch the server's answer leads to: only a newer patch code for the app's own baseline is fetched. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HotfixDecisionTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun vo(code: String?, version: String = "2.3.0", status: Int = 1) =
        SystemAppPatchVO(1, code, version, "2.3.0.1", "http://localhost/patch.apk", null, 10, null, status, null)

    private fun decide(answer: suspend (String) -> ApiResp<SystemAppPatchVO>) = runBlocking {
        HotfixManager.decide(ctx, object : SystemAppPatchApi {
            override suspend fun getPatch(version: String) = answer(version)
        })
    }

    private fun decide(vo: SystemAppPatchVO?) = decide { ApiResp(0, vo, null) }

    @Test
    fun noPatchWhenTheQueryFailsOrThereIsNoActivePatch() {
        assertEquals(HotfixDecision.NoPatch, decide { throw IOException("offline") })
        assertEquals(HotfixDecision.NoPatch, decide(null))
        assertEquals(HotfixDecision.NoPatch, decide(vo("p1", status = 0)))
    }

    @Test
    fun aPatchForAnotherBaselineIsNotTaken() {
        assertEquals(HotfixDecision.BaselineMismatch, decide(vo("p1", version = "2.2.0")))
    }

    @Test
    fun onlyAPatchCodeOtherThanTheAppliedOneIsDownloaded() {
        assertTrue(decide(vo("p1")) is HotfixDecision.NeedDownload)
        runBlocking { setAppliedPatchCode(ctx, "p1") }
        assertEquals(HotfixDecision.AlreadyLatest, decide(vo("p1")))
        assertEquals(HotfixDecision.NeedDownload(vo("p2")), decide(vo("p2")))
    }
}
