package com.GarvoZa.xunhuoapp

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.GarvoZa.xunhuoapp.api.AuthTokenProvider
import com.GarvoZa.xunhuoapp.api.auth.AppAuthLoginRespVO
import com.GarvoZa.xunhuoapp.auth.AuthRepository
import com.GarvoZa.xunhuoapp.auth.saveLoginSmsPreferences
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stub.StubServer

/**
 * Base of the job tests: the stand-in server, MainActivity started as the launcher icon starts it
 * (the manifest's Application first), optionally with a seed user already signed in, and waits on
 * what the screen shows. Robolectric's main looper is paused: [waitUntil] moves the virtual clock
 * on while the server answers on its own threads.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    // effects resume on the test's main thread, as on a phone, not on the thread that woke them
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    val server: StubServer = StubServer.shared()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    /** The running activity. */
    val activity: MainActivity
        get() {
            lateinit var a: MainActivity
            scenario!!.onActivity { a = it }
            return a
        }

    /**
     * Sets the server back to its seed and clears the stored sign-in; with [mobile], stores that
     * seed user's tokens as an SMS login does (DataStore "auth"); [serverSetup] then changes the
     * server's state. Then starts MainActivity.
     */
    fun launch(mobile: String? = null, serverSetup: StubServer.() -> Unit = {}): ActivityScenario<MainActivity> {
        server.reset()
        AuthTokenProvider.clear()
        // a phone has an ANDROID_ID (the cargo API sends it as imei); Robolectric's settings have none
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val repo = AuthRepository(context)
        runBlocking {
            repo.dataStore.edit { prefs ->
                prefs.clear()
                if (mobile != null) {
                    val t = server.login(mobile)
                    val vo = AppAuthLoginRespVO(t.userId, t.accessToken, t.refreshToken, t.expiresTime.toString(), null, true)
                    repo.saveLoginSmsPreferences(prefs, vo)
                }
            }
        }
        server.serverSetup()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    open fun dumpOnFail() {}

    /** The route of the top destination of the app's nav graph. */
    fun currentRoute(): String? = activity.navRef?.currentDestination?.route

    fun waitForRoute(route: String, timeoutMs: Long = 10_000) = waitUntil("route $route", timeoutMs) { currentRoute() == route }

    fun waitForText(text: String, timeoutMs: Long = 10_000) = waitUntil("text \"$text\"", timeoutMs) {
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Runs the app's clocks on until [condition] holds; fails after [timeoutMs] of real time. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() >= end) dumpOnFail()
            check(System.currentTimeMillis() < end) { "gave up waiting for $what; route ${currentRoute()}" }
            settle(100)
        }
    }

    /** Lets the server's and the network's threads run, then moves virtual time on by [ms]. */
    fun settle(ms: Long) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.mainClock.advanceTimeBy(ms)
    }

    @After fun closeActivity() {
        scenario?.close()
    }
}
