package com.GarvoZa.xunhuoapp

import com.GarvoZa.xunhuoapp.start.XkTinkerApplication
import com.GarvoZa.xunhuoapp.utils.PermissionSettingsFlag
import com.miteria.cargo.core.ServiceLocator
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start as a phone makes it: the manifest's Application, MainActivity, the splash, then login. */
class StartTest : AppTest() {

    @Test
    fun startsThroughTheManifestAndTheSplashToTheLoginPage() {
        launch()
        // XkTinkerApplication handed its onCreate on to XkApplicationLike before the first screen
        assertTrue(context is XkTinkerApplication)
        assertSame(context, ServiceLocator.context)
        waitForRoute("login")
        waitForText("手机号登录")
        waitForText("《隐私政策》")
        // the splash's version check went to the stand-in server
        assertTrue(server.requests.any { it.path == "/app-api/system/app/Version/list" })
    }

    @Test
    fun aRecreatedActivityDropsItsPendingRoutesWhenNoOneIsSignedIn() {
        launch()
        waitForRoute("login")
        PermissionSettingsFlag.mark(context)       // back from the system settings
        scenario!!.recreate()
        assertTrue(activity.disableNavRestoreOnce)
        waitForRoute("login")
        waitUntil("pending routes dropped") {
            !activity.pendingOpenPrivacyState.value && !activity.pendingOpenHomeState.value
        }
        assertFalse(PermissionSettingsFlag.consume(context))
    }
}
