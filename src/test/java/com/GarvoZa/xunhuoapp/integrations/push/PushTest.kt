package com.GarvoZa.xunhuoapp.integrations.push

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import cn.jpush.android.api.JPushInterface
import com.GarvoZa.xunhuoapp.AppTest
import com.GarvoZa.xunhuoapp.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.StubServer

/** A tapped JPush notification opens its page, at a cold start once home shows and in the running app. */
class PushTest : AppTest() {
    /** The push service's part: the user taps a goods notification sent to [alias]; returns the activity start that the app's receiver asks for. */
    private fun tapGoodsNotification(alias: String, goodsId: Int): Intent? {
        if (!JPushInterface.openNotification(context, alias, """{"templateType":8,"supplyGoodsID":"$goodsId"}""")) return null
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(context as Application).nextStartedActivity
    }

    @Test
    fun aTappedGoodsNotificationOpensTheGoodsDetail() {
        val userId = server.login(StubServer.TEST_MOBILE).userId.toString()
        launch(StubServer.TEST_MOBILE)
        waitForRoute("home")
        // JPush started on app start with the user id as alias: a notification to another user doesn't arrive
        assertFalse(JPushInterface.openNotification(context, "999999", "{}"))
        scenario!!.close()

        // cold start: the receiver's intent starts MainActivity, which opens the page once home shows
        val cold = tapGoodsNotification(userId, 2)!!
        assertEquals(MainActivity::class.java.name, cold.component?.className)
        scenario = ActivityScenario.launch(cold)
        waitForRoute("goods_detail/{cargoId}")
        waitForText("货源详情")
        settle(2000)   // the splash routes no more once it is gone
        assertEquals("goods_detail/{cargoId}", currentRoute())
        assertEquals("2", activity.navRef?.currentBackStackEntry?.arguments?.getString("cargoId"))

        // running: the same tap reaches the activity as a new intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, tapGoodsNotification(userId, 3)!!)
        waitUntil("the second goods detail") { activity.navRef?.currentBackStackEntry?.arguments?.getString("cargoId") == "3" }
    }
}
