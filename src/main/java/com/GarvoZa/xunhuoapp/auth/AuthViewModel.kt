/*
 * Connects the auth screens to AuthRepository: it re-exposes the repository's user, avatar and
 * phone flows and derives one authState from the token and hasPhone. Each action launches a
 * repository call in viewModelScope, catches failures with runCatching and reports back through an
 * onDone or onResult callback of (success, message). On creation it starts three coroutines: one
 * copies stored tokens into AuthTokenProvider, one turns WeChat auth codes into backend logins,
 * and one initialises push. After a social login, the needBindPhone flag stays true until
 * bindPhoneForSocial succeeds or clearNeedBindPhoneFlag is called.
 */
package com.GarvoZa.xunhuoapp.auth

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.AuthTokenProvider
import com.GarvoZa.xunhuoapp.api.auth.MemberUserInfoVO
import com.GarvoZa.xunhuoapp.api.chat.AiImageVo
import com.GarvoZa.xunhuoapp.integrations.wechat.WeChatAuthBus
import com.GarvoZa.xunhuoapp.integrations.wechat.WeChatLogin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AuthViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Built from the application context, so the repository holds no reference to an Activity.
     */
    private val repo = AuthRepository(app.applicationContext)

    /** 社交登录时是否需要先绑定手机号 */
    private val _needBindPhone = MutableStateFlow(false)
    val needBindPhone: StateFlow<Boolean> = _needBindPhone.asStateFlow()

    /** 社交登录平台 type，绑定手机号时传入 socialLoginBindPhone */
    var socialTypeForBind: Int = 32
        /**
         * Only bindPhoneForSocial reads this. Nothing in this class changes it from 32, the same
         * type that loginWithWeChat sends.
         */
        private set

    /** 是否有进行中的微信登录请求 */
    private val _socialLoginLoading = MutableStateFlow(false)
    val socialLoginLoading: StateFlow<Boolean> = _socialLoginLoading.asStateFlow()

    /**
     *  是否已绑定手机号
     *
     * - null 表示未登录或尚未同步到该字段（临时状态）
     */
    val hasPhone: StateFlow<Boolean?> =
        repo.hasPhoneFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** ✅ 用户信息 StateFlow：由 Repository 缓存 & 透出 */
    val userInfo: StateFlow<MemberUserInfoVO?> = repo.userInfoFlow


    /** AI头像地址 StateFlow：由 Repository 统一缓存 & 透出 */
    val aiImageVo: StateFlow<AiImageVo?> = repo.aiImageVoFlow
    /**
     * ✅ 登录态 StateFlow：由 token 与 hasPhone 组合得出
     *
     * - Loading：尚未得到 hasPhone
     * - Unauthenticated：没有 token
     * - NeedsPhoneBinding：有 token 但 hasPhone=false
     * - Authenticated：有 token 且 hasPhone=true
     */
    val authState: StateFlow<AuthState> =
        combine(repo.tokenFlow, repo.hasPhoneFlow) { token, hasPhone ->
            when {
                // A missing or blank token wins over hasPhone. For example, token "" with hasPhone
                // true still gives Unauthenticated, while token "abc" with hasPhone null gives
                // Loading.
                token.isNullOrBlank() -> AuthState.Unauthenticated
                hasPhone == true -> AuthState.Authenticated(token)
                hasPhone == false -> AuthState.NeedsPhoneBinding(token)
                else -> AuthState.Loading
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AuthState.Loading)

    init {
        // 1) ✅ Token 镜像同步：token 变化时更新 AuthTokenProvider
        viewModelScope.launch {
            // combine emits only after both flows have produced a value, and each change of the
            // stored tokens pushes both to the provider; other writes to the store don't put the
            // stored tokens back over ones refreshed since.
            repo.tokenFlow.combine(repo.refreshTokenFlow) { access, refresh ->
                access to refresh
            }.distinctUntilChanged().collect { (access, refresh) ->
                AuthTokenProvider.accessToken = access
                AuthTokenProvider.refreshToken = refresh
            }
        }

        // 2) 微信登录：收到授权 code 后触发后端登录
        viewModelScope.launch {
            // This collection runs for the life of viewModelScope. Each code starts a login for
            // tenant 1 and ignores the callback, so screens learn the outcome from authState,
            // needBindPhone and socialLoginLoading.
            WeChatAuthBus.codes.collect { code ->
                loginWithWeChat(code = code, tenantId = 1) { _, _: String? -> }
            }
        }

        // 3) ✅ 启动 App 时：若已登录则初始化推送（失败忽略）
        viewModelScope.launch {
            // Any failure during push setup is swallowed, so app start continues without push.
            runCatching { repo.initPushIfLoggedInOnAppStart() }
        }
    }

    /** 清除“需绑定手机号”标记 */
    fun clearNeedBindPhoneFlag() {
        // A StateFlow keeps its last value, so a collector that subscribes again would still see
        // true until this runs.
        _needBindPhone.value = false
    }

    /** 发送验证码 */
    fun sendSms(
        mobile: String,
        scene: Int = 1,
        tenantId: Int? = 1,
        onResult: (Boolean, String?) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            // The repository returns a Boolean that is passed on as is. A thrown error reports
            // false with the exception's message, which may be null.
            runCatching { repo.sendSms(mobile.trim(), scene, tenantId) }
                .onSuccess { ok -> onResult(ok, null) }
                .onFailure { e -> onResult(false, e.message) }
        }
    }

    /**
     * ✅ 密码登录
     */
    fun loginWithPassword(
        mobile: String,
        password: String,
        tenantId: Int? = 1,
        socialType: Int? = null,
        socialCode: String? = null,
        socialState: String? = null,
        onDone: (Boolean, String?) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            // Both mobile and password are trimmed, so spaces at either end of a password are
            // dropped. The social arguments pass through unchanged and are null for a plain
            // password login.
            runCatching { repo.loginWithPassword(mobile.trim(), password.trim(), tenantId, socialType, socialCode, socialState) }
                .onSuccess { onDone(true, null) }
                .onFailure { e -> onDone(false, e.message) }
        }
    }

    /** 短信验证码登录/注册 */
    fun loginWithSms(
        mobile: String,
        code: String,
        tenantId: Int? = 1,
        onDone: (Boolean, String?) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            // Only a thrown exception counts as failure; returning normally reports success.
            runCatching { repo.loginWithSms(mobile.trim(), code.trim(), tenantId) }
                .onSuccess { onDone(true, null) }
                .onFailure { e -> onDone(false, e.message) }
        }
    }

    /** 校验短信验证码 */
    fun validateSms(
        mobile: String,
        code: String,
        scene: Int = 1,
        tenantId: Int? = 1,
        onDone: (Boolean, String?) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            // Unlike loginWithSms, the repository's Boolean decides success, so false comes back
            // with a null message.
            runCatching { repo.validateSms(mobile.trim(), code.trim(), scene, tenantId) }
                .onSuccess { ok -> onDone(ok, null) }
                .onFailure { e -> onDone(false, e.message) }
        }
    }

    /** ✅ 微信 App 登录：用 SDK 返回的 code 调后端登录 */
    fun loginWithWeChat(
        code: String,
        tenantId: Int? = null,
        onDone: (success: Boolean, errorMsg: String?) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            // The state comes from WeChatLogin, or "wx_login" when none is stored. It is read
            // before the loading flag goes up.
            val state = WeChatLogin.peekLastState() ?: "wx_login"
            _socialLoginLoading.value = true
            runCatching {
                val vo = repo.socialLogin(
                    type = 32,
                    code = code,
                    state = state,
                    tenantId = tenantId
                )
                // Only an explicit true counts as success. A false or null hasPhone raises the
                // bind flag and reports the fixed message "NEED_BIND_PHONE", which callers can
                // match on.
                if (vo.hasPhone == true) {
                    onDone(true, null)
                } else {
                    _needBindPhone.value = true
                    onDone(false, "NEED_BIND_PHONE")
                }
            }.onFailure { e ->
                onDone(false, e.message)
            }
            // runCatching catches every exception, so this reset runs after both success and
            // failure.
            _socialLoginLoading.value = false
        }
    }

    /**
     *  社交登录后绑定手机号（hasPhone=false 时必须调用）
     */
    fun bindPhoneForSocial(
        mobile: String,
        smsCode: String,
        tenantId: Int? = 1,
        onDone: (Boolean, String?) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            runCatching {
                // The platform type sent here is socialTypeForBind, so it matches the type used by
                // loginWithWeChat.
                repo.socialLoginBindPhone(
                    mobile = mobile.trim(),
                    smsCode = smsCode.trim(),
                    type = socialTypeForBind,
                    tenantId = tenantId
                )
            }.onSuccess {
                // The flag is lowered only on success, so after a failed bind the screen still
                // sees that binding is needed.
                _needBindPhone.value = false
                onDone(true, null)
            }.onFailure { e ->
                onDone(false, e.message)
            }
        }
    }

    /** 重新初始化推送并绑定（失败忽略） */
    fun reinitPush() {
        viewModelScope.launch {
            // Failures are ignored, matching the push setup done at start-up.
            runCatching { repo.initAndBind() }
        }
    }

    /** ✅ 退出：清 token */
    fun logout() {
        viewModelScope.launch {
            // This call is not wrapped in runCatching. Once tokenFlow reports a null or blank
            // token, authState becomes Unauthenticated and the mirror in init pushes the new
            // values to AuthTokenProvider.
            repo.clearToken()
        }
    }

    /**
     * ✅ 已登录时刷新用户信息（失败忽略）
     */
    fun refreshUserInfoIfLoggedIn() {
        viewModelScope.launch {
            // Errors are swallowed, so userInfo keeps its previous value when the refresh fails.
            runCatching { repo.refreshUserInfoIfLoggedIn() }
        }
    }

    fun refreshAiImage(
        onResult: (Boolean, String?) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            // The repository returns a Result, so there are two failure paths. The outer
            // runCatching handles thrown exceptions ("刷新AI头像异常"), and the inner Result handles
            // reported failures ("刷新AI头像失败").
            runCatching { repo.refreshAiImage() }
                .onSuccess { r ->
                    Log.i("测试19837","用户刷新头像成功")
                    // The new avatar reaches screens through aiImageVo; the callback only signals
                    // the outcome.
                    r.onSuccess { onResult(true, null) }
                        .onFailure { e -> onResult(false, e.message ?: "刷新AI头像失败") }
                }
                .onFailure { e ->
                    onResult(false, e.message ?: "刷新AI头像异常")
                }
        }
    }

    /**
     * ✅ 更换手机号（用户登录态）
     *
     * 结果通过 onDone(success, errorMsg) 回调
     */
    fun changeMobile(
        mobile: String,
        code: String,
        tenantId: Int? = 1,
        onDone: (Boolean, String?) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            // A false result and an exception without a message both report "更换手机号失败".
            runCatching { repo.updateMobile(mobile.trim(), code.trim(), tenantId) }
                .onSuccess { ok ->
                    if (ok) onDone(true, null)
                    else onDone(false, "更换手机号失败")
                }
                .onFailure { e -> onDone(false, e.message ?: "更换手机号失败") }
        }
    }

    /**
     * ✅ 注销账号（用户登录态）
     *
     * 结果通过 onDone(success, errorMsg) 回调
     */
    fun cancelAccount(
        tenantId: Int? = 1,
        onDone: (Boolean, String?) -> Unit = { _, _ -> }
    ) {
        viewModelScope.launch {
            // Same mapping as changeMobile: false or an exception without a message gives "注销失败".
            // Any token clearing is left to the repository.
            runCatching { repo.cancelAccount(tenantId) }
                .onSuccess { ok ->
                    if (ok) onDone(true, null)
                    else onDone(false, "注销失败")
                }
                .onFailure { e -> onDone(false, e.message ?: "注销失败") }
        }
    }
}
