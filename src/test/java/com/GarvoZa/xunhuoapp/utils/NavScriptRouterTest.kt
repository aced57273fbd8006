package com.GarvoZa.xunhuoapp.utils

import android.app.Application
import android.net.Uri
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A nav controller on the given routes, started on the first. */
internal fun testNav(vararg routes: String) = NavHostController(ApplicationProvider.getApplicationContext()).apply {
    navigatorProvider.addNavigator(ComposeNavigator())
    graph = createGraph(startDestination = routes.first()) { routes.forEach { composable(it) {} } }
}

/** The `router` that an opened H5 page (route webview/{url}) was given. */
internal fun NavHostController.h5Router(): String? =
    currentBackStackEntry?.arguments?.getString("url")?.let { Uri.parse(it).getQueryParameter("router") }

/** The xk:// scripts that a voice answer carries: xk://nav?route=… and xk://web?url=…. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavScriptRouterTest {
    private val routes = arrayOf("home", "voice_wake", "profile", "settings", "chat?sessionId={sessionId}", "webview/{url}")

    @Test
    fun navScriptsOpenTheirPageAndLeaveTheWakePage() {
        val nav = testNav(*routes)
        assertTrue(NavScriptRouter.handleScript(nav, "xk://nav?route=profile"))
        assertEquals("profile", nav.currentDestination?.route)
        nav.navigate("voice_wake")
        assertTrue(NavScriptRouter.handleScript(nav, "xk://nav?route=chat&sessionId=s1"))
        assertEquals("s1", nav.currentBackStackEntry?.arguments?.getString("sessionId"))
        assertEquals("profile", nav.previousBackStackEntry?.destination?.route)
    }

    @Test
    fun clearBackLeavesOnlyTheNewPage() {
        val nav = testNav(*routes)
        assertTrue(NavScriptRouter.handleScript(nav, "xk://nav?route=settings&clearBack=1"))
        assertEquals("settings", nav.currentDestination?.route)
        assertNull(nav.previousBackStackEntry)
    }

    @Test
    fun webScriptsOpenTheH5PageWithTheirRouter() {
        val nav = testNav(*routes)
        assertTrue(NavScriptRouter.handleScript(nav, "xk://web?url=/pages/order/index?type=1"))
        assertEquals("/pages/order/index?type=1", nav.h5Router())
    }

    @Test
    fun otherScriptsAreNotFollowed() {
        val nav = testNav(*routes)
        assertFalse(NavScriptRouter.handleScript(nav, "xk://nav?route=nowhere"))
        assertFalse(NavScriptRouter.handleScript(nav, "https://example.com/?route=profile"))
        assertEquals("home", nav.currentDestination?.route)
    }
}
