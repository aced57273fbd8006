/*
 * Wraps the member user API in suspend calls that run on the IO dispatcher and return Result
 * values instead of throwing. A StateFlow caches the latest user info: only refreshUser fills it
 * and clear empties it. Successful profile updates and certifications trigger a refresh.
 */
package com.GarvoZa.xunhuoapp.api.auth

import com.GarvoZa.xunhuoapp.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class UserRepository(private val api: MemberUserApi = ApiClient.memberUserApi) {
    /**
     * Null until the first successful refresh and again after clear.
     */
    private val _userInfo = MutableStateFlow<MemberUserInfoVO?>(null)
    val userInfo: StateFlow<MemberUserInfoVO?> = _userInfo.asStateFlow()

    suspend fun refreshUser(): Result<MemberUserInfoVO> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = api.getUserInfo()
            // A nonzero code or missing data is thrown, and runCatching turns it into a failed
            // Result with the server message or the fallback text.
            if (resp.code != 0 || resp.data == null) {
                throw RuntimeException(resp.msg ?: "获取用户信息失败")
            }
            
            // 更新本地缓存（内存）
            _userInfo.value = resp.data

            resp.data
        }
    }

    fun clear() {
        _userInfo.value = null
    }

    suspend fun updateUser(nickname: String?, avatar: String?): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = api.updateUser(UpdateUserReq(nickname, avatar, null))
            if (resp.code != 0) {
                throw RuntimeException(resp.msg ?: "更新失败")
            }
            // 更新成功后刷新用户信息
            refreshUser()
            true
        }
    }

    suspend fun getCertification(): Result<UserCertificationVO> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = api.getCertification()
            if (resp.code != 0 || resp.data == null) {
                throw RuntimeException(resp.msg ?: "获取实名认证信息失败")
            }
            resp.data
        }
    }

    suspend fun submitCertification(realName: String, idCardNum: String): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = api.userCertification(UserCertificationReq(realName, idCardNum))
            if (resp.code != 0) {
                throw RuntimeException(resp.msg ?: "认证失败")
            }
            // Null or false data gives false and skips the refresh.
            val ok = resp.data == true
            if (ok) {
                refreshUser()
            }
            ok
        }
    }
}
