/*
 * Checks three start rules without driving the whole UI. First, an AuthViewModel's authState
 * follows what AuthRepository stores. Second, routeHomeState and routeAuthState move a hand-built
 * NavHostController to home and privacy only in the right auth states. Third, ApiClient answers a
 * code 401 with one token refresh and a retry. Coroutines on Dispatchers.Main run only when the
 * test idles Robolectric's paused main looper, so every check that waits on them goes through
 * idleUntil or an explicit idle().
 */
package com.GarvoZa.xunhuoapp

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.GarvoZa.xunhuoapp.api.ApiClient
import com.GarvoZa.xunhuoapp.api.AuthTokenProvider
import com.GarvoZa.xunhuoapp.auth.AuthRepository
import com.GarvoZa.xunhuoapp.auth.AuthState
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stub.StubServer

/** The rules the start rests on: stored sign-in → auth state, the pending routes, the 401 refresh. */
@RunWith(AndroidJUnit4::class)
class StartRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Runs the main looper's due tasks, then checks, then sleeps 10 ms so DataStore and network
     * threads can move on. After 300 rounds (about 3 s of sleep) it throws. Virtual time is never
     * advanced, so only work already due can run.
     */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        error("condition not reached")
    }

    @Test
    fun eachSignInStoresWhatDecidesTheAuthState() {
        val server = StubServer.shared().apply { reset() }
        val repo = AuthRepository(app)
        // With nothing stored, Unauthenticated is the first state the view model can settle on.
        runBlocking { repo.dataStore.edit { it.clear() } }
        val vm = AuthViewModel(app)
        // This collector runs only when the looper is idled, which idleUntil does.
        CoroutineScope(Dispatchers.Main).launch { vm.authState.collect {} }
        idleUntil { vm.authState.value == AuthState.Unauthenticated }

        // a WeChat account without a phone still has to bind one
        val wx = runBlocking { repo.socialLogin(32, StubServer.WECHAT_CODE_NO_PHONE, "s", 1) }
        // The stored WeChat login has no phone, so the state carries exactly the access token that
        // socialLogin returned.
        idleUntil { vm.authState.value == AuthState.NeedsPhoneBinding(wx.accessToken) }

        // an SMS login has a phone: signed in, and the API sends its tokens
        val sms = runBlocking {
            repo.sendSms(StubServer.TEST_MOBILE)
            // smsCode reads the code the server issued for sendSms; !! fails the test if none was
            // issued.
            repo.loginWithSms(StubServer.TEST_MOBILE, server.smsCode(StubServer.TEST_MOBILE)!!)
        }
        idleUntil { vm.authState.value == AuthState.Authenticated(sms.accessToken) }
        // The same tokens must reach AuthTokenProvider, which ApiClient reads for its calls, as
        // the third test shows.
        idleUntil { AuthTokenProvider.accessToken == sms.accessToken && AuthTokenProvider.refreshToken == sms.refreshToken }
    }

    @Test
    fun pendingRoutesWaitForTheSignInThenOpenHomeAndPrivacy() {
        // get() without create() gives an activity whose lifecycle never ran; only its
        // pending-route state holders are used.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // Composable destinations need a ComposeNavigator registered before the graph is built.
        val nav = NavHostController(app).apply { navigatorProvider.addNavigator(ComposeNavigator()) }
        nav.graph = nav.createGraph(startDestination = "splash") {
            composable("splash") {}
            composable("home") {}
            composable("privacy") {}
        }
        val home = activity.pendingOpenHomeState.apply { value = true }
        val privacy = activity.pendingOpenPrivacyState.apply { value = true }
        fun route() = nav.currentDestination?.route

        // home waits while the state loads and while privacy is pending
        routeHomeState(nav, activity, home, privacy, AuthState.Loading)
        // While privacy is still pending, even a signed-in state leaves home waiting.
        routeHomeState(nav, activity, home, privacy, AuthState.Authenticated("t"))
        assertEquals("splash", route())
        assertTrue(home.value)

        // privacy waits for home, then opens on top of it
        CoroutineScope(Dispatchers.Main).launch { routeAuthState(activity, nav, privacy, AuthState.Authenticated("t")) }
        // Lets the launched routeAuthState run up to the point where it waits for home.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("splash", route())
        privacy.value = false
        // With privacy no longer pending, home opens and its pending flag is cleared.
        routeHomeState(nav, activity, home, privacy, AuthState.Authenticated("t"))
        assertEquals("home", route())
        assertFalse(home.value)
        // the splash is gone from the back stack
        assertEquals(listOf(null, "home"), nav.currentBackStack.value.map { it.destination.route })
        privacy.value = true
        nav.navigate("splash")
        nav.navigate("home")
        // Reaching home again lets the coroutine launched above open privacy on top and clear its
        // flag.
        idleUntil { route() == "privacy" }
        assertFalse(privacy.value)

        // signed out, both requests are dropped
        home.value = true
        privacy.value = true
        // Under runBlocking this call has to return rather than wait, so signed out it drops the
        // request at once.
        runBlocking { routeAuthState(activity, nav, privacy, AuthState.Unauthenticated) }
        routeHomeState(nav, activity, home, privacy, AuthState.Unauthenticated)
        assertFalse(home.value || privacy.value)
        // Dropping requests does not navigate: the route is still the privacy page from before.
        assertEquals("privacy", route())
    }

    @Test
    fun aCode401AnswerRefreshesTheTokenOnceAndRetries() {
        val server = StubServer.shared().apply { reset() }
        val t = server.login()
        // After expireTokens the server rejects the current access token with code 401.
        server.expireTokens()
        AuthTokenProvider.accessToken = t.accessToken
        AuthTokenProvider.refreshToken = t.refreshToken
        // Comes back with code 0 only because the client refreshed and repeated the call.
        val user = runBlocking { ApiClient.memberUserApi.getUserInfo() }
        assertEquals(0, user.code)
        assertEquals(StubServer.TEST_MOBILE, user.data.mobile)
        assertNotEquals(t.accessToken, AuthTokenProvider.accessToken)
        // Exactly one refresh-token call, so the retry did not trigger a second refresh.
        assertEquals(1, server.requests.count { it.path.endsWith("/member/auth/refresh-token") })

        // a refresh token the server no longer knows: the 401 answer comes back as it was
        server.expireTokens()
        AuthTokenProvider.refreshToken = "unknown"
        // The refresh fails, so the caller gets the original 401 answer. The count going from 1 to
        // 2 shows one attempt and no loop.
        assertEquals(401, runBlocking { ApiClient.memberUserApi.getUserInfo() }.code)
        assertEquals(2, server.requests.count { it.path.endsWith("/member/auth/refresh-token") })
    }
}
