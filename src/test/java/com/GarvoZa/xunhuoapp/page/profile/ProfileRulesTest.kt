package com.GarvoZa.xunhuoapp.page.profile

import android.app.Application
import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import com.GarvoZa.xunhuoapp.api.auth.MemberUserApi
import com.GarvoZa.xunhuoapp.api.auth.MemberUserInfoVO
import com.GarvoZa.xunhuoapp.api.auth.UpdateMobileReq
import com.GarvoZa.xunhuoapp.api.auth.UpdateUserReq
import com.GarvoZa.xunhuoapp.api.auth.UserCertificationReq
import com.GarvoZa.xunhuoapp.api.auth.UserCertificationVO
import com.GarvoZa.xunhuoapp.api.auth.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The profile forms' own rules: length limits, blank checks before any request, the masked phone. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfileRulesTest {
    private val sent = mutableListOf<Any>()
    private val api = object : MemberUserApi {
        override suspend fun getUserInfo(tenantId: Int?) =
            CommonResult(0, MemberUserInfoVO(1, null, "老王", null, "13812345678", null, null, "7", null, 0), null)
        override suspend fun updateUser(body: UpdateUserReq, tenantId: Int?) = CommonResult(0, true, null).also { sent += body }
        override suspend fun updateMobile(body: UpdateMobileReq, tenantId: Int?) = CommonResult(0, true, null).also { sent += body }
        override suspend fun userCertification(body: UserCertificationReq, tenantId: Int?) = CommonResult(0, true, null).also { sent += body }
        override suspend fun getCertification(tenantId: Int?): CommonResult<UserCertificationVO> = error("not certified")
    }

    /** A repository that already holds the user, so the view models start without waiting on a request. */
    private fun cachedRepo() = UserRepository(api).also { runBlocking { it.refreshUser() } }

    @Before fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun resetMainDispatcher() = Dispatchers.resetMain()

    @Test
    fun nicknameIsCutAt16AndABlankOneIsNeverSent() = runBlocking {
        val vm = ProfileEditViewModel(cachedRepo())
        vm.onNicknameChange("一二三四五六七八九十abcdefgh")
        assertEquals("一二三四五六七八九十abcdef", vm.uiState.nickname)
        vm.onNicknameChange("   ")
        assertFalse(vm.save())
        assertEquals("昵称不能为空", vm.uiState.errorMsg)
        assertTrue(sent.isEmpty())
    }

    @Test
    fun certificationCutsNameAt20AndIdAt18AndSendsNothingBlank() = runBlocking {
        val vm = CertificationViewModel(cachedRepo())
        vm.onRealNameChange("名".repeat(25))
        vm.onIdCardChange("1".repeat(20))
        assertEquals("名".repeat(20), vm.uiState.realName)
        assertEquals("1".repeat(18), vm.uiState.idCardNum)
        vm.onRealNameChange(" ")
        assertFalse(vm.submit())
        assertEquals("姓名不能为空", vm.uiState.message)
        vm.onRealNameChange("张三")
        vm.onIdCardChange("")
        assertFalse(vm.submit())
        assertEquals("证件号码不能为空", vm.uiState.message)
        assertTrue(sent.isEmpty())
    }

    @Test
    fun onlyMainlandMobilesAreMasked() {
        assertEquals("138 **** 5678", hidePhoneMiddle("13812345678"))
        assertEquals("8613812345678", hidePhoneMiddle("8613812345678"))
        assertEquals("12812345678", hidePhoneMiddle("12812345678"))
    }
}
