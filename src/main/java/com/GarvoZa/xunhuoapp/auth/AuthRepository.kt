/*
 * Manages the member's login state. Each login call sends a request to the auth API and throws
 * IllegalStateException when the code is nonzero or the data is missing. On success it saves the
 * response into the preferences DataStore and copies the access and refresh tokens into
 * AuthTokenProvider, then may bind push and load user and avatar data. The DataStore is the
 * lasting record, while AuthTokenProvider and the avatar StateFlow are in-memory copies, and
 * clearToken resets all three. Startup methods read the stored uid and token to rebind push,
 * reload user info and restore the cached avatar JSON. Push work only runs when notifications are
 * allowed.
 */
package com.GarvoZa.xunhuoapp.auth

import android.content.Context
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.GarvoZa.xunhuoapp.api.ApiClient
import com.GarvoZa.xunhuoapp.api.AuthTokenProvider
import com.GarvoZa.xunhuoapp.api.auth.AppAuthLoginReqVO
import com.GarvoZa.xunhuoapp.api.auth.AppAuthLoginRespVO
import com.GarvoZa.xunhuoapp.api.auth.AppAuthSmsLoginReqVO
import com.GarvoZa.xunhuoapp.api.auth.AppAuthSmsSendReqVO
import com.GarvoZa.xunhuoapp.api.auth.AppAuthSmsValidateReqVO
import com.GarvoZa.xunhuoapp.api.auth.AppAuthSocialLoginReqVO
import com.GarvoZa.xunhuoapp.api.auth.MemberAuthApi
import com.GarvoZa.xunhuoapp.api.auth.MemberUserApi
import com.GarvoZa.xunhuoapp.api.auth.SocialLoginBindPhoneParam
import com.GarvoZa.xunhuoapp.api.auth.UpdateMobileReq
import com.GarvoZa.xunhuoapp.api.auth.UserRepository
import com.GarvoZa.xunhuoapp.api.chat.AiImageVo
import com.GarvoZa.xunhuoapp.api.chat.ChangeAvatarRepository
import com.GarvoZa.xunhuoapp.integrations.push.XkJPushHelper
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The API defaults come from the shared ApiClient; other instances can be passed in place of them.
 */
class AuthRepository(
    private val appContext: Context,
    private val api: MemberAuthApi = ApiClient.authApi,
    private val userApi: MemberUserApi = ApiClient.memberUserApi
) {
    /**
     * Exposed as internal so the save helpers can edit it; ds is only a shorter alias for the same
     * store.
     */
    internal val dataStore = appContext.authDataStore
    private val ds = dataStore
    private val userRepo = UserRepository(userApi)
    val userInfoFlow = userRepo.userInfo
    /**
     * Used only to turn AiImageVo into JSON and back for the KEY_AI_AVATAR entry.
     */
    private val gson = Gson()                               // 简单序列化
    internal val KEY_AI_AVATAR = stringPreferencesKey("ai_avatar")
    // 暴露给 UI 订阅的 StateFlow
    private val _aiImageVo = kotlinx.coroutines.flow.MutableStateFlow<AiImageVo?>(null)
    /**
     * A read-only view of _aiImageVo. Only the fetch, load and clear methods below change its
     * value.
     */
    val aiImageVoFlow: StateFlow<AiImageVo?> = _aiImageVo


    /**
     * The user id is stored as a Long and the expiry time as a String. clearToken removes each of
     * these keys together with KEY_AI_AVATAR.
     */
    internal val KEY_TOKEN = stringPreferencesKey("auth_token")
    internal val KEY_REFRESH = stringPreferencesKey("refresh_token")
    internal val KEY_UID     = longPreferencesKey("user_id")
    internal val KEY_EXPIRE  = stringPreferencesKey("expires_time")
    internal val KEY_OPENID  = stringPreferencesKey("openid")
    internal val KEY_HAS_PHONE = booleanPreferencesKey("has_phone")

    /* ---------- 暴露查询接口 ---------- */
    val tokenFlow         = ds.data.map { it[KEY_TOKEN] ?: "" }
    /**
     * A missing key is shown as an empty string, so collectors must treat "" as logged out.
     */
    val refreshTokenFlow  = ds.data.map { it[KEY_REFRESH] ?: "" }
    /**
     * Reports false until a save helper has written the flag.
     */
    val hasPhoneFlow      = ds.data.map { it[KEY_HAS_PHONE] ?: false } // 暴露 Flow

    /* ---------- 公共：初始化极光并绑定别名 ---------- */
    private fun initAndBind(userId: Long) {
        // Login callers already check canNotify, so this check only matters for other callers.
        if (!canNotify()) return                      // 无通知权限直接跳过
        XkJPushHelper.initJPush(appContext)
        XkJPushHelper.bindAlias(appContext, userId.toString())
    }
    /**
     * App 启动时：如果 DataStore 里已经有 userId，就初始化 + 绑定 Alias
     * 无需改别名，直接读本地 uid。
     */
    suspend fun initAndBind() {
        if (!canNotify()) return                      // 同样加守卫
        // first() reads a single snapshot of the store. If no uid has been saved, nothing is
        // initialised.
        val uid = ds.data.first()[KEY_UID] ?: return
        // A stored id of 0 or less is treated as not logged in.
        if (uid <= 0) return
        XkJPushHelper.initJPush(appContext)
        XkJPushHelper.bindAlias(appContext, uid.toString())
    }

    /* ---------- 统一检测 ---------- */
    private fun canNotify(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            /**
             * On Android 13 and above this depends on whether notifications are enabled; on older
             * versions it always returns true.
             */
            NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        else true

    /* ---------- 发送短信验证码 ----------
       返回：true = 发送成功 */
    suspend fun sendSms(
        mobile: String,
        scene: Int = 1,
        tenantId: Int? = 1
    ): Boolean {
        // A nonzero code throws with the server message. A zero code returns true only when data
        // is exactly true, so false or null give false.
        val resp = api.sendSms(AppAuthSmsSendReqVO(mobile, scene), tenantId)
        if (resp.code != 0) throw IllegalStateException(resp.msg ?: "发送验证码失败")
        return resp.data == true
    }

    /* ---------- 账号密码登录 ----------
       会同时把 accessToken、openid、userId 写入 DataStore */
    suspend fun loginWithPassword(
        mobile: String,
        password: String,
        tenantId: Int? = 1,
        socialType: Int? = null,
        socialCode: String? = null,
        socialState: String? = null
    ): AppAuthLoginRespVO {
        val resp = api.login(
            AppAuthLoginReqVO(mobile, password, socialType, socialCode, socialState),
            tenantId
        )
        // A zero code with null data also counts as failure.
        if (resp.code != 0 || resp.data == null) throw IllegalStateException(resp.msg ?: "登录失败")

        // The cast is safe because the null case has already thrown.
        val data = resp.data as AppAuthLoginRespVO
        // This edit must finish first, because refreshUserInfoIfLoggedIn reads KEY_TOKEN back from
        // the store. If that token is blank, it clears user info instead of fetching it.
        ds.edit { saveLoginPasswordPreferences(it, data) }
        // Mirroring the tokens before refreshing makes the following user and avatar requests use
        // the new session.
        AuthTokenProvider.accessToken = data.accessToken
        AuthTokenProvider.refreshToken = data.refreshToken
        // 仅在允许时初始化 + 绑定推送
        if (canNotify()) initAndBind(data.userId)

        // ★ 登录成功后刷新用户信息
        refreshUserInfoIfLoggedIn()
        // 登录成功后获取 AiImage 数据
        fetchAndSaveAiImage()

        // By this point the session is saved, although avatar fetch failures are only reported
        // through its own Result, not here.
        return data
    }

    /* ---------- 验证码登录 ---------- */
    suspend fun loginWithSms(
        mobile: String,
        code: String,
        tenantId: Int? = 1,
        socialType: Int? = null,
        socialCode: String? = null,
        socialState: String? = null,
        osName: String? = null,
        socialCodeValid: Boolean? = null
    ): AppAuthLoginRespVO {
        val resp = api.smsLogin(
            AppAuthSmsLoginReqVO(mobile, code, socialType, socialCode, socialState, osName, socialCodeValid),
            tenantId
        )
        if (resp.code != 0 || resp.data == null)
            throw IllegalStateException(resp.msg ?: "验证码登录失败")

        val data = resp.data as AppAuthLoginRespVO

        // Logs only the response code; the tokens are not printed.
        Log.d("jkdalkg","smsLogin response code: ${resp.code}")
        // This follows the same order as password login: save first, then mirror the tokens, then
        // bind push and refresh data.
        ds.edit { saveLoginSmsPreferences(it, data) }
        AuthTokenProvider.refreshToken = data.refreshToken
        AuthTokenProvider.accessToken = data.accessToken

        // 仅在允许时初始化 + 绑定推送
        if (canNotify()) initAndBind(data.userId)
        // ★ 登录成功后刷新用户信息
        refreshUserInfoIfLoggedIn()
            // 登录成功后获取 AiImage 数据
            fetchAndSaveAiImage()
        return data
    }

    /* ---------- 校验验证码 (可跳过) ----------
       如需单独校验再点“下一步”，可调用 */
    suspend fun validateSms(mobile: String, code: String, scene: Int = 1, tenantId: Int? = 1): Boolean {
        // Same result rule as sendSms: a nonzero code throws, otherwise the result is data ==
        // true.
        val resp = api.validateSmsCode(AppAuthSmsValidateReqVO(mobile, scene, code), tenantId)
        if (resp.code != 0) throw IllegalStateException(resp.msg ?: "验证码校验失败")
        return resp.data == true
    }

    /* ---------- 退出登录 ---------- */
    suspend fun clearToken() {
        // Removes every session key, including the cached avatar, so hasPhoneFlow falls back to
        // false and the token flows to "".
        ds.edit {
            it.remove(KEY_TOKEN)
            it.remove(KEY_REFRESH)
            it.remove(KEY_UID)
            it.remove(KEY_EXPIRE)
            it.remove(KEY_OPENID)
            it.remove(KEY_HAS_PHONE)
            it.remove(KEY_AI_AVATAR)
        }
        // Clearing the memory copies stops later requests from carrying the old tokens.
        AuthTokenProvider.accessToken = null
        AuthTokenProvider.refreshToken = null
        // 先解绑 → 再停推
        XkJPushHelper.unbindAlias(appContext)
        XkJPushHelper.stop(appContext)
        // Clears user info so collectors of userInfoFlow no longer see the old member.
        userRepo.clear()
        _aiImageVo.value = null

    }

    /**
     * Unlike the other calls, tenantId defaults to null here, and the platform sent is always
     * "android".
     */
    suspend fun socialLogin(
        type: Int,
        code: String,
        state: String,
        tenantId: Int? = null
    ): AppAuthLoginRespVO {
        val resp = api.socialLogin(
            AppAuthSocialLoginReqVO(type, code, state, "android"),
            tenantId
        )
        if (resp.code != 0 || resp.data == null)
            throw IllegalStateException(resp.msg ?: "社交登录失败")

        val data = resp.data as AppAuthLoginRespVO

            // Saved through its own helper; the tokens are then mirrored the same way as the other
            // logins.
            ds.edit { saveSocialLoginPreferences(it, data) }
             // 同步到内存
             AuthTokenProvider.accessToken  = data.accessToken
             AuthTokenProvider.refreshToken = data.refreshToken

        // After this, user info and the avatar are refreshed just as in the password and SMS
        // logins.
        if (canNotify()) initAndBind(data.userId)
        // ★ 刷新用户信息
        refreshUserInfoIfLoggedIn()
        // 登录成功后获取 AiImage 数据
        fetchAndSaveAiImage()
        return data
    }

    /** 社交账号首次登录（未绑定手机号）完成绑定 */
    suspend fun socialLoginBindPhone(
        mobile: String,
        smsCode: String,
        type: Int,
        tenantId: Int? = 1
    ): AppAuthLoginRespVO {
        // Completes a social login that has no phone number bound, using an SMS code.
        val resp = api.socialLoginBindPhone(
            SocialLoginBindPhoneParam(code = smsCode, mobile = mobile, type = type),
            tenantId
        )
        if (resp.code != 0 || resp.data == null)
            throw IllegalStateException(resp.msg ?: "绑定手机号失败")
        val data = resp.data as AppAuthLoginRespVO
        // Saves and mirrors the session, but unlike the other logins it does not refresh user info
        // or fetch the avatar.
        ds.edit { saveSocialLoginBindPhonePreferences(it, data) }
        // 同步到内存
        AuthTokenProvider.accessToken  = data.accessToken
        AuthTokenProvider.refreshToken = data.refreshToken
        if (canNotify()) initAndBind(data.userId)
        return data
    }

    //换绑手机号
    suspend fun updateMobile(mobile: String, code: String, tenantId: Int? = 1): Boolean {
        // Sent through the member user API rather than the auth API.
        val resp = userApi.updateMobile(UpdateMobileReq(mobile, code), tenantId)
        if (resp.code != 0) throw IllegalStateException(resp.msg ?: "更换手机号失败")
        val success = resp.data == true
        // User info is reloaded only when the server confirms with data == true.
        if (success) refreshUserInfoIfLoggedIn()   // 更新 Flow
        return success
    }

    //注销账号
    suspend fun cancelAccount(tenantId: Int? = 1): Boolean {
        // Local state is cleared only when data is true; a zero code with false or null data
        // leaves the session in place.
        val resp = api.cancelAccount(tenantId)
        if (resp.code != 0) throw IllegalStateException(resp.msg ?: "注销失败")
        val success = resp.data == true
        if (success) clearToken()                  // 清本地登录态
        return success
    }

    /**
     * 如果已经登录，就尽快拉起最新用户信息并放入 Flow，后续 UI 会自动刷新。
     * 未登录时清空用户信息。
     */
    suspend fun refreshUserInfoIfLoggedIn() {
        //直接判断本地是否已登录（token 是否为空）
        val token = ds.data.first()[KEY_TOKEN]
        // A missing or blank stored token counts as logged out, so cached user info is cleared.
        if (token.isNullOrBlank()) {
            userRepo.clear()
            return
        }
        // At start-up this can run before AuthViewModel mirrors the stored token into AuthTokenProvider
        if (AuthTokenProvider.accessToken.isNullOrBlank()) AuthTokenProvider.accessToken = token
        // The remote fetch only runs once a non-blank token has been confirmed.
        userRepo.refreshUser()          // 只有在已登录状态才触发远程拉取
    }

    /**
     * When notifications are not allowed, this returns before refreshing user info or loading the
     * cached avatar as well.
     */
    suspend fun initPushIfLoggedInOnAppStart() {
        if (!canNotify()) return                           // 无通知权限直接跳过
        val uid = ds.data.first()[KEY_UID]
        if (uid == null || uid <= 0) {
            return
        }
        // Binds push, then refreshes the user from the stored token, then restores the avatar from
        // disk without going to the network.
        initAndBind(uid)
        refreshUserInfoIfLoggedIn()
        // 应用启动时从 DataStore 加载 AiImage 缓存
        loadAiImageFromDataStore()

    }

    /**
     * 获取当前用户 AiImage 数据并保存到 DataStore，同时写入 StateFlow
     */
    suspend fun fetchAndSaveAiImage(): Result<AiImageVo> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, and any exception becomes Result.failure instead of being
        // thrown.
        try {
            val res = ChangeAvatarRepository.getUserAiImage()
            if (res.isSuccess) {
                val vo = res.getOrThrow()
                val json = gson.toJson(vo)
                // The JSON is written to disk before the StateFlow is set, so a later
                // loadAiImageFromDataStore sees the same value.
                ds.edit { saveAiAvatarJson(it, json) }
                _aiImageVo.value = vo
            } else {
                // 远程失败时清空内存态
                _aiImageVo.value = null
                // A failed fetch clears only the in-memory value; the stored JSON stays and can
                // still be loaded at startup.
                res.exceptionOrNull()?.printStackTrace()
            }
            res
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * 从 DataStore 读取并写入 StateFlow（启动时调用）
     */
    suspend fun loadAiImageFromDataStore() = withContext( Dispatchers.IO){
        // A missing or blank entry leaves the current StateFlow value unchanged.
        val json = ds.data.first()[KEY_AI_AVATAR]
        if (!json.isNullOrBlank()) {
            try {
                val vo = gson.fromJson(json, AiImageVo::class.java)
                _aiImageVo.value = vo
            } catch (e: Exception) {
                // 解析失败，清理无效数据
                ds.edit { removeAiAvatar(it) }
                _aiImageVo.value = null
                e.printStackTrace()
            }
        } else {
            // DataStore 为空，不改动 _aiImageVo（保持内存态）
        }
    }

    /**
     * 强制刷新（重新从后端拉取并保存）
     */
    suspend fun refreshAiImage() = fetchAndSaveAiImage()

    /**
     * Returns a one-time snapshot; use aiImageVoFlow to follow changes.
     */
    fun getCurrentAiImageVo(): AiImageVo? = _aiImageVo.value
}
