/*
 * Feeds PushIntentHandler.handlePushIntentIfAny a push.payload JSON, on an intent flagged
 * push.from_jpush, together with a test NavController. It then checks where navigation lands: an
 * H5 route, the goods detail with its id, or still home.
 */
package com.GarvoZa.xunhuoapp.integrations.push

import android.app.Application
import android.content.Intent
import com.GarvoZa.xunhuoapp.utils.h5Router
import com.GarvoZa.xunhuoapp.utils.testNav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The page that a tapped push opens, by its type (and template code). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushIntentHandlerTest {
    private val orderCode3 = "Ed3q1MozWtzV6Ejq9NmkpdjnbFUMp1saA-MCaDyw84k"
    private val orderCode5 = "0zBiHY3h6LXQcQ9J8_3oR5achjmQbVrg5YH16UmXkcM"

    /**
     * Builds a graph with home, webview and goods_detail routes; a caller can pass its own intent
     * to inspect its extras afterwards.
     */
    private fun open(payload: String, intent: Intent = Intent()) = testNav("home", "webview/{url}", "goods_detail/{id}").also {
        PushIntentHandler.handlePushIntentIfAny(it, intent.putExtra("push.from_jpush", true).putExtra("push.payload", payload))
    }

    @Test
    fun orderNotificationsOpenTheOrderPage() {
        assertEquals("/pages/order/detail?id=42",
            open("""{"templateType":3,"templateCode":"$orderCode3","expand":"{\"orderId\":\"42\"}"}""").h5Router())
        // The shorter keys type and code work as well as templateType and templateCode.
        assertEquals("/pages/order/index", open("""{"type":5,"code":"$orderCode5"}""").h5Router())
        // Type 3 with the code used for type 5 opens nothing, so the code has to match the type.
        assertEquals("home", open("""{"templateType":3,"templateCode":"$orderCode5"}""").currentDestination?.route)
    }

    @Test
    fun pointsAndGoodsNotificationsOpenTheirPages() {
        assertEquals("/pages/rewardPoints/index", open("""{"templateType":7}""").h5Router())
        val goods = open("""{"templateType":8,"supplyGoodsID":"G9"}""")
        assertEquals("G9", goods.currentBackStackEntry?.arguments?.getString("id"))
    }

    @Test
    fun anOtherTypeOpensNothingAndThePushIsHandledOnce() {
        val intent = Intent()
        assertEquals("home", open("""{"templateType":1}""", intent).currentDestination?.route)
        // The payload extra is removed once handled, so the same intent is not acted on again.
        assertFalse(intent.hasExtra("push.payload"))
    }
}
