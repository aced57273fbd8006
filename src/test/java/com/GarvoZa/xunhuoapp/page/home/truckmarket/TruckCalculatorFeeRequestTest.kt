package com.GarvoZa.xunhuoapp.page.home.truckmarket

import android.app.Application
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.StubServer

/** The fee requests the calculator sends for a loaded truck: price in yuan, energy type from its consumption. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TruckCalculatorFeeRequestTest {
    private val server = StubServer.shared().apply { reset() }

    private fun body(path: String) = JSONObject(server.requests.last { it.path.endsWith(path) }.body)

    @Test
    fun feesAreAskedAtTheMinimumPriceInYuanAndByEnergy() {
        val vm = TruckCalculatorViewModel()
        vm.loadDetail(3) // 解放J6F 纯电轻卡, 14.8-16.5万
        val end = System.currentTimeMillis() + 10_000
        while ((vm.ui.value.necessaryFee == null || vm.ui.value.insuranceFee == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val necessary = body("/car/calculator/necessary_fee")
        assertEquals(listOf(148000, "OPERATING", "NEW_ENERGY"), listOf(necessary.getInt("price"), necessary.getString("operationType"), necessary.getString("energyType")))
        val insurance = body("/car/calculator/insurance_fee")
        assertEquals(listOf(148000, "轻卡"), listOf(insurance.getInt("price"), insurance.getString("vehicleType")))
        // read back: licence and operating certificate only, no purchase tax on the electric truck
        assertEquals(1500.0, vm.ui.value.necessaryFee!!.fee, 0.001)
    }
}
