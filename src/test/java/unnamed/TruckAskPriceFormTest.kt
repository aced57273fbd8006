/*
 * Calls the form's top-level submit, filterPhone and filterName directly, with no screen.
 * submitWith gives submit a TradeCarQueryPriceVO and new states and then reads the latest toast.
 * Each case breaks one field and keeps the checks before it valid, so the toast names the check
 * that stopped the submit.
 */
package unnamed

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.GarvoZa.xunhuoapp.api.home.TradeCarQueryPriceVO
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The ask-price form: what the fields accept, and which check stops a submit first. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TruckAskPriceFormTest {
    private fun submitWith(id: Long?, name: String, phone: String, city: String, agree: Boolean): String? {
        val submitting = mutableStateOf(false)
        submit(TradeCarQueryPriceVO(id = id), MainScope(), submitting, ApplicationProvider.getApplicationContext(),
            mutableStateOf(name), mutableStateOf(phone), mutableStateOf(city), mutableStateOf(agree)) {}
        // For every rejected case, submitting is still false after submit returns.
        assertEquals(false, submitting.value)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun eachMissingFieldStopsTheSubmitWithItsOwnMessage() {
        assertEquals("车辆信息异常", submitWith(null, "张三", "13800138000", "北京市朝阳区", true))
        // A name of only spaces counts as missing.
        assertEquals("请输入姓名", submitWith(1, "  ", "13800138000", "北京市朝阳区", true))
        assertEquals("请输入11位手机号", submitWith(1, "张三", "1380013800", "北京市朝阳区", true))
        assertEquals("请选择城市", submitWith(1, "张三", "13800138000", " ", true))
        assertEquals("请先同意《个人信息保护声明》", submitWith(1, "张三", "13800138000", "北京市朝阳区", false))
    }

    @Test
    fun fieldsKeepOnlyWhatTheyAccept() {
        // Non-digits are dropped and the rest is cut to 11 digits. For example, 1380013800099 has
        // 13 digits and is cut to 13800138000.
        assertEquals("13800138000", filterPhone("138-0013-8000 99"))
        // Digits and punctuation are dropped, while Chinese, Latin letters and spaces are kept.
        assertEquals("张三 Li", filterName("张三 Li123!"))
    }
}
