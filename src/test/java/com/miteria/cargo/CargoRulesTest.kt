/*
 * Checks rules of the cargo code under Robolectric with a plain Application, apart from the app's
 * screens and server. The two ordered rules first register ComponentActivity with the package
 * manager and then let the compose rule start it. The plate cases drive LicensePlatePickerDialog
 * through that activity, and the filter cases call the parameter builders and FilterState
 * directly. The success-word cases swap ApiUtil's private api field for a fake that answers a
 * fixed JSON, and the region case waits on the RegionRepository singleton's flow.
 */
package com.miteria.cargo

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.miteria.cargo.api.ApiService
import com.miteria.cargo.api.ApiUtil
import com.miteria.cargo.core.GlobalToast
import com.miteria.cargo.core.ServiceLocator
import com.miteria.cargo.data.Address
import com.miteria.cargo.data.FilterCriteria
import com.miteria.cargo.data.LoadableState
import com.miteria.cargo.data.Vehicle
import com.miteria.cargo.dialog.LicensePlatePickerDialog
import com.miteria.cargo.extensions.toParams
import com.miteria.cargo.filter.FilterState
import com.miteria.cargo.repository.RegionRepository
import io.reactivex.Flowable
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The cargo hall's own rules: plates, the CargoSearch parameters, the answers' success words, regions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CargoRulesTest {
    /** The test activity isn't in the app's manifest: register it before the compose rule starts it. */
    @get:Rule(order = 0) val register = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    /**
     * order = 1 makes this rule start its activity only after the registration in the order 0 rule
     * has run.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * This is set before each test for the code under test that reads ServiceLocator.context.
     */
    @Before fun context() {
        ServiceLocator.context = ApplicationProvider.getApplicationContext()
    }

    /**
     * The dialog's confirm callback writes this. It stays null when 确定 confirms no plate.
     */
    private var confirmed: String? = null
    /**
     * This is the key of the dialog's content. The compose rule takes setContent only once per
     * test, so each later call changes this key instead, and key() drops the old dialog and
     * composes an empty one.
     */
    private val round = mutableIntStateOf(0)

    /** Types the keys into a fresh plate dialog, then 确定; gives the plate it confirmed. */
    private fun plate(keys: List<String>, newEnergy: Boolean = false): String? {
        // It is cleared so that a rejected plate gives null rather than the plate from the call
        // before.
        confirmed = null
        // The toast is dismissed so that the toast state read after a call is the one that call
        // raised.
        GlobalToast.dismiss()
        // Only the first call sets the content. For example, the first call composes under key 0
        // and then moves to key 1, and the second call moves from key 1 to key 2, so each call
        // gets a new dialog.
        if (round.intValue == 0) compose.setContent { key(round.intValue) { LicensePlatePickerDialog("", { confirmed = it }, {}) } }
        round.intValue++
        compose.waitForIdle()
        if (newEnergy) compose.onNodeWithText("切换为新能源").performSemanticsAction(SemanticsActions.OnClick)
        // The keyboard comes after the plate's boxes, so its key is the last node with the text; the
        // keys are pressed by their click action, as the lower rows lie below a small test screen.
        (keys + "确定").forEach { compose.onAllNodesWithText(it).onLast().performSemanticsAction(SemanticsActions.OnClick) }
        return confirmed
    }

    @Test
    fun aFuelPlateHasSevenCharactersAndANewEnergyOneEightStartingWithDOrF() {
        assertEquals("京A12345", plate(listOf("京", "A", "1", "2", "3", "4", "5")))
        // Six characters are too few for a fuel plate: 确定 confirms nothing and shows the toast
        // checked next.
        assertNull(plate(listOf("京", "A", "1", "2", "3", "4")))
        assertEquals("请正确填写车牌", GlobalToast.state.value?.message)
        // On a new-energy plate the first slot takes only D or F: the 1 is not taken.
        assertEquals("粤BD12345", plate(listOf("粤", "B", "1", "D", "1", "2", "3", "4", "5"), newEnergy = true))
    }

    @Test
    fun filtersBecomeCargoSearchParametersWithWholeProvinceAndCityLeftOut() {
        // 全省 and 全市 and the empty district add no parameter. On the origin only the province is
        // left. On the destination the province and city 北京市 are kept, and its 全市 district is
        // dropped.
        assertEquals(
            mapOf("CargoSearch[from_province]" to "广东省", "CargoSearch[to_province]" to "北京市", "CargoSearch[to_city]" to "北京市"),
            Address("广东省", "全省", "", "北京市", "北京市", "全市").toParams()
        )
        val params = FilterCriteria(
            carLengths = listOf("我的车长", "13"),
            carModels = listOf("不限"),
            weightRanges = listOf("5-10"),
            customMinWeight = "30",
            priceRanges = listOf("5000元以上", "500元以下"),
        ).toQueryParams(Vehicle(carLength = "9.6"))
        // 我的车长 turns into the vehicle's 9.6 and stays ahead of 13. 不限 adds no model. The custom
        // minimum 30 with no maximum becomes 30-1000. 5000元以上 becomes 5000- and 500元以下 becomes
        // 0-500, each in the order given.
        assertEquals(
            mapOf(
                "CargoSearch[car_length]" to "9.6,13",
                "CargoSearch[weight_range]" to "5-10,30-1000",
                "CargoSearch[price_range]" to "5000-,0-500"
            ),
            params
        )
        // Without a vehicle, "my length" alone sends no length.
        assertFalse(FilterCriteria(carLengths = listOf("我的车长")).toQueryParams(null).containsKey("CargoSearch[car_length]"))
        // The weight tags carry 吨, and removing the custom one clears its bounds.
        val state = FilterState(FilterCriteria(weightRanges = listOf("5-10"), customMaxWeight = "20")).apply { updateSelectedTags() }
        // The custom maximum 20 with no minimum shows as the tag 0-20吨, after the preset range.
        assertEquals(listOf("5-10吨", "0-20吨"), state.selectedTags.toList())
        state.removeTag("0-20吨")
        assertEquals("" to "", state.minWeight to state.maxWeight)
        // Removing the custom load-time range's tag clears it too.
        val times = FilterState(FilterCriteria(customStartTime = "08:00", customEndTime = "18:00")).apply { updateSelectedTags() }
        assertEquals(listOf("08:00-18:00"), times.selectedTags.toList())
        times.removeTag("08:00-18:00")
        assertEquals(emptyList<String>(), times.selectedTags.toList())
    }

    @Test
    fun deleteAndActiveSucceedOnlyOnTheirOwnWords() {
        var answer = ""
        // ApiUtil is an object, so its instance holds the field. The real ApiService is kept so
        // that the finally block can put it back for the other tests.
        val field = ApiUtil::class.java.getDeclaredField("api").apply { isAccessible = true }
        val real = field.get(ApiUtil)
        field.set(ApiUtil, object : ApiService {
            // answer is read each time a request is built, so every ask sees the words it set.
            // POSTs answer the same way, and their fields are ignored.
            override fun getRequest(queryMap: Map<String, String>) = Flowable.just("""{"success":true,"data":"$answer"}""")
            override fun postRequest(queryMap: Map<String, String>, fieldMap: Map<String, String>) = getRequest(queryMap)
        })
        // The trampoline scheduler runs main-thread work at once on the calling thread, so
        // blockingFirst gets the value without a running Looper.
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        try {
            fun ask(words: String, call: () -> Flowable<Boolean>): Boolean = run { answer = words; call().blockingFirst() }
            // Each call succeeds only on its own words: a subscription needs delete done with a
            // space, a vehicle needs delete_done, and the in-use toggle needs active_done.
            assertTrue(ask("delete done") { ApiUtil.deleteSubscription("1") })
            assertFalse(ask("delete_done") { ApiUtil.deleteSubscription("1") })
            assertTrue(ask("delete_done") { ApiUtil.deleteVehicle("1") })
            assertFalse(ask("delete done") { ApiUtil.deleteVehicle("1") })
            assertTrue(ask("active_done") { ApiUtil.toggleVehicleAvailable(Vehicle(id = "1", is_available = "1")) })
            assertFalse(ask("active done") { ApiUtil.toggleVehicleAvailable(Vehicle(id = "1")) })
        } finally {
            // The default main scheduler is restored so that it does not carry over into later
            // tests.
            RxAndroidPlugins.reset()
            field.set(ApiUtil, real)
        }
    }

    @Test
    fun onlyTheProvincesTheServerNamesAreEnabledAndListedFirst() = runBlocking {
        val repository = RegionRepository.getInstance()
        // This waits up to 10 s for the singleton's first loaded region list, before any province
        // is enabled.
        withTimeout(10_000) { repository.regionData.first { it is LoadableState.Success } }
        // Short names are given here. The server's 苏 and 北京 must match 江苏省 and 北京市.
        repository.setAvailableProvinces(listOf("苏", "北京"))
        val regions = withTimeout(10_000) {
            // The wait lasts until an emission whose first province is enabled, which is the
            // reordered list.
            repository.regionData.first { (it as? LoadableState.Success)?.data?.first()?.enable == true }
        }.let { (it as LoadableState.Success).data }
        assertEquals(setOf("北京市", "江苏省"), regions.take(2).map { it.name }.toSet())
        // Enabling a province enables each city and district under it.
        assertTrue(regions.take(2).all { p -> p.enable && p.children.all { c -> c.enable && c.children.all { it.enable } } })
        assertTrue(regions.drop(2).none { it.enable })
    }
}
