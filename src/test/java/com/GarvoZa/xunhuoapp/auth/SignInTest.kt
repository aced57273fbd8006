/*
 * Drives the login pages through Compose semantics after AppTest.launch, then checks both what the
 * screen shows and the requests the shared StubServer recorded. Each test follows one job: consent
 * and protocol pages, SMS, password, WeChat with phone binding, the update gate, or an expired
 * token. The helpers find nodes by text or by editable field order. paths() drops the /app-api
 * prefix so the checks read as API paths. assertRefreshedAndRetried checks, by request order, that
 * a stale call led to a refresh and a retry.
 */
package com.GarvoZa.xunhuoapp.auth

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.GarvoZa.xunhuoapp.AppTest
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.StubServer

/** The sign-in jobs from the app's start, against the stand-in server, on a phone-sized screen. */
@Config(qualifiers = "w360dp-h780dp")
class SignInTest : AppTest() {

    /**
     * Matches the whole text in the unmerged tree, and fails if no node or more than one node
     * matches.
     */
    private fun tap(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performClick()
    /**
     * field counts editable nodes in tree order: on the password page, 0 is the phone and 1 is the
     * password.
     */
    private fun type(text: String, field: Int = 0) = compose.onAllNodes(hasSetTextAction())[field].performTextInput(text)
    private fun paths() = server.requests.map { it.path.removePrefix("/app-api") }

    /** The page shown after moving on settles (the pages cross-fade). */
    private fun page(text: String) { waitForText(text); settle(1000) }

    /** What the protocol page's WebView was given to show. */
    private fun webViewHtml(): String? {
        // Depth-first search of the view tree; returns the first WebView found, or null.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Robolectric's shadow keeps the last loadDataWithBaseURL call; null if there is no
        // WebView or nothing was loaded.
        return find(activity.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
    }

    /** From request [from] on: the first [path] call carried a stale token, a refresh followed, then the call again with the new token. */
    private fun assertRefreshedAndRetried(path: String, from: Int) {
        val calls = server.requests.drop(from).map { it.path.removePrefix("/app-api") to it.headers["Authorization"] }
        val first = calls.indexOfFirst { it.first == path }
        val refresh = calls.indexOfFirst { it.first == "/member/auth/refresh-token" }
        val retry = calls.drop(refresh + 1).firstOrNull { it.first == path }
        // Example: [user/get (old token), refresh, user/get (new token)] gives first 0, refresh 1,
        // and a retry with a different header. With no refresh, refresh is -1, the range 0 until
        // -1 is empty, and the check fails.
        assertTrue(calls.toString(), first in 0 until refresh && retry != null && retry.second != calls[first].second)
    }

    @Test
    fun aSignedInStartGoesFromTheSplashToHome() {
        // Passing a mobile stores that user's tokens, so the splash leads to home instead of
        // login.
        launch(StubServer.TEST_MOBILE)
        waitForRoute("home")
        assertTrue(paths().contains("/system/app/Version/list"))
    }

    @Test
    fun theConsentDialogAndTheLinksOpenTheProtocolTextsFromTheServer() {
        launch()
        page("手机号登录")
        type(StubServer.TEST_MOBILE)
        tap("获取验证码")
        waitForText("《用户协议》和《隐私政策》各条款")
        // declining sends no code
        tap("暂不同意")
        settle(500)
        // "服务协议" appears only in the consent dialog (the SMS test waits for it there), so its
        // absence means the dialog closed.
        assertTrue(compose.onAllNodes(hasText("服务协议")).fetchSemanticsNodes().isEmpty())
        tap("《隐私政策》")
        waitForRoute("protocol/{type}")
        // The policy HTML comes from the server's config list, so the wait is on the WebView's
        // content.
        waitUntil("privacy policy") { webViewHtml()?.contains("不会向第三方出售") == true }
        waitForText("隐私政策")
        activity.onBackPressedDispatcher.onBackPressed()
        page("手机号登录")
        tap("《用户协议》")
        waitUntil("user agreement") { webViewHtml()?.contains("欢迎使用寻货") == true }
        waitForText("用户协议")
        // One config-list call each time a protocol page opens; and declining never sent a code.
        assertEquals(2, paths().count { it == "/system/app/config/list" })
        assertFalse(paths().contains("/member/auth/send-sms-code"))
    }

    @Test
    fun smsCodeSignInThroughTheConsentDialogToHome() {
        launch()
        page("手机号登录")
        type(StubServer.TEST_MOBILE)
        tap("获取验证码")
        waitForText("服务协议")
        tap("同意并继续")
        page("验证码已发送至 ${StubServer.TEST_MOBILE}")
        // Types the code the server issued for this number into the code field.
        type(server.smsCode(StubServer.TEST_MOBILE)!!)
        tap("登录")
        waitForRoute("home")
        // The AuthViewModel held in this activity's ViewModelStore.
        val vm = ViewModelProvider(activity)[AuthViewModel::class.java]
        waitUntil("user info and AI avatar") { vm.userInfo.value != null && vm.aiImageVo.value != null }
        assertEquals("测试司机", vm.userInfo.value!!.nickname)
        val prefs = runBlocking { AuthRepository(context).dataStore.data.first() }
        val token = prefs[stringPreferencesKey("auth_token")]!!
        // The last user-info call was sent with the token that was stored after the login.
        assertEquals(token, server.requests.last { it.path.endsWith("/member/user/get") }.headers["Authorization"])
        assertNotNull(prefs[stringPreferencesKey("ai_avatar")])
    }

    @Test
    fun passwordSignInGoesHome() {
        launch()
        page("手机号登录")
        tap("密码登录")
        page("请输入密码")
        type(StubServer.TEST_MOBILE, 0)
        type(StubServer.TEST_PASSWORD, 1)
        // Ticks the agreement first, so the login goes through without the consent dialog.
        compose.onNodeWithContentDescription("未同意").performClick()
        tap("登录")
        waitForRoute("home")
        val login = server.requests.single { it.path.endsWith("/member/auth/login") }
        assertTrue(login.body.contains(StubServer.TEST_PASSWORD))
    }

    @Test
    fun weChatSignInWithoutAPhoneBindsOneThenGoesHome() {
        launch()
        page("手机号登录")
        // the WeChat app is installed, signed as the SDK checks
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        // The read signature lets the installed package pass the SDK's check that WeChat is
        // present.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(signature)) })
        compose.onNodeWithContentDescription("未同意").performClick()
        tap("微信登录")
        // The intent the SDK sent toward WeChat; its state has to come back unchanged in the
        // answer.
        val toWeChat = shadowOf(context as Application).nextStartedActivity
        assertEquals("com.tencent.mm", toWeChat.component!!.packageName)
        val state = toWeChat.getStringExtra("_wxapi_sendauth_req_state")!!

        // WeChat answers to <package>.wxapi.WXEntryActivity: the code of an account without a phone
        val content = "weixin://sendresp"
        val answer = Intent().setClassName(context, "com.GarvoZa.xunhuoapp.wxapi.WXEntryActivity")
            .putExtras(Bundle().also { SendAuth.Resp().apply { code = StubServer.WECHAT_CODE_NO_PHONE; this.state = state }.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 1)
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 1, "com.tencent.mm"))
        // Launching the entry activity delivers the answer as WeChat would, with the no-phone
        // account's code.
        ActivityScenario.launch<Activity>(answer)
        page("绑定手机号")
        val social = server.requests.single { it.path.endsWith("/member/auth/social-login") }.body
        // The social-login request carried both the code and the echoed state.
        assertTrue(social, social.contains(StubServer.WECHAT_CODE_NO_PHONE) && social.contains(state))

        type("13912345678")
        tap("获取验证码")
        page("验证码已发送至 13912345678")
        type(server.smsCode("13912345678")!!)
        tap("绑定并登录")
        waitForRoute("home")
        val bind = server.requests.single { it.path.endsWith("/member/auth/social-login-bind-phone") }
        // Binding uses the token from the social login, so the bind request carries an
        // Authorization header.
        assertTrue(bind.body.contains("13912345678") && bind.headers["Authorization"] != null)
    }

    @Test
    fun aNewerVersionOpensTheUpdateGate() {
        launch { publishVersion("2.4.0.0") }
        waitForRoute("updateGate?url={url}")
        page("发现新版本")
        tap("立即更新")
        val view = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The download link is built on the server's base URL, so the button opens exactly that
        // APK.
        assertEquals("${server.baseUrl}download/xunhuo-2.4.0.0.apk", view.dataString)
    }

    @Test
    fun expiredTokensAreRefreshedAndTheCallRetriedForRestAndTheChatStream() {
        // signed in, but the stored tokens expired while the app was closed
        launch(StubServer.TEST_MOBILE) { expireTokens() }
        waitForRoute("home")
        // Opening "我的" loads the user info, whose first call uses the expired token.
        tap("我的")
        // the user info can only come from a call retried after the refresh
        waitForText("测试司机")
        assertRefreshedAndRetried("/member/user/get", 0)

        compose.onNodeWithContentDescription("AI").performClick()
        waitForRoute("chat?sessionId={sessionId}")
        page("开山路有什么技巧？")
        server.expireTokens()
        // Only requests from here on count, so the chat's stream call is checked apart from the
        // earlier refresh.
        val asked = server.requests.size
        tap("开山路有什么技巧？")
        waitForText("寻货助手")
        // The stream call is refreshed and retried like the REST call above.
        assertRefreshedAndRetried("/chat/v1/se_completes", asked)
    }
}
