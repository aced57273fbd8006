/*
 * Holds the real-name certification screen's state in one Compose-observable uiState, which is
 * replaced as a whole through setState reducers. On creation it uses the repository's cached user
 * info, or refreshes it when none is cached. For a certified user (certification 1) it makes a
 * second request, whose result fills the name and ID fields and clears isLoading. Input handlers
 * truncate text before storing it. submit checks the current snapshot, calls the repository, and
 * reports the outcome as a Boolean and through message and certification.
 */
package com.GarvoZa.xunhuoapp.page.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.GarvoZa.xunhuoapp.api.auth.MemberUserInfoVO
import com.GarvoZa.xunhuoapp.api.auth.UserCertificationVO
import com.GarvoZa.xunhuoapp.api.auth.UserRepository

import kotlinx.coroutines.launch

/**
 * 实名认证页 ViewModel。
 *
 * 流程：
 *  1) 拉用户信息（缓存优先）→ 已认证则补拉认证详情回填
 *  2) onRealNameChange / onIdCardChange 即时同步近态
 *  3) submit() → 成功后 setState certification=1
 */
class CertificationViewModel(
    private val userRepo: UserRepository = UserRepository()
) : ViewModel() {

    /**
     * The private setter means only this class changes state; the UI reads it and recomposes on
     * each replacement.
     */
    var uiState by mutableStateOf(CertificationUiState())
        private set

    /**
     * The reducer runs on the uiState current at call time, so each update copies the latest state
     * rather than an earlier snapshot.
     */
    private fun setState(reducer: CertificationUiState.() -> CertificationUiState) {
        uiState = uiState.reducer()
    }

    init { loadInfo() }

    /** 拉用户信息（缓存优先）+ 已认证补拉详情 */
    private fun loadInfo() {
        viewModelScope.launch {
            setState { copy(isLoading = true, message = null) }
            val cached = userRepo.userInfo.value
            if (cached != null) {
                applyUserInfo(cached)
                // isLoading stays true on this path; loadCertificationDetail's success or failure
                // handler is what clears it.
                if (cached.certification == 1) loadCertificationDetail()
                else setState { copy(isLoading = false) }
                return@launch
            }
            userRepo.refreshUser().onSuccess { dto ->
                applyUserInfo(dto)
                if (dto.certification == 1) loadCertificationDetail()
                else setState { copy(isLoading = false) }
            }.onFailure { e ->
                setState { copy(isLoading = false, message = e.message ?: "获取用户信息失败") }
            }
        }
    }

    private fun applyUserInfo(user: MemberUserInfoVO) {
        // A null certification is stored as 0, the not-certified value used by the checks in
        // loadInfo.
        setState { copy(certification = user.certification ?: 0) }
    }

    /** 已认证：拉详情回填 form */
    private fun loadCertificationDetail() {
        viewModelScope.launch {
            userRepo.getCertification().onSuccess { vo ->
                applyCertification(vo)
            }.onFailure { e ->
                setState { copy(isLoading = false, message = e.message ?: "获取实名认证信息失败") }
            }
        }
    }

    private fun applyCertification(vo: UserCertificationVO) {
        setState {
            copy(isLoading = false,
                realName = vo.realName,
                idCardNum = vo.idCardNum,
                message = null
            )
        }
    }

    /** 输入即时同步，长度上限 20（姓名） */
    fun onRealNameChange(newName: String) {
        // For example, a 25-character paste keeps only its first 20 characters.
        val v = if (newName.length > 20) newName.take(20) else newName
        setState { copy(realName = v) }
    }

    /** 输入即时同步，长度上限 18（证件号） */
    fun onIdCardChange(newId: String) {
        val v = if (newId.length > 18) newId.take(18) else newId
        setState { copy(idCardNum = v) }
    }

    /**
     * 提交实名认证。成功后 setState certification=1。
     */
    suspend fun submit(): Boolean {
        // The fields are read once, so the values checked are the same ones sent, even if input
        // changes while the call is suspended.
        val current = uiState
        if (current.realName.isBlank()) {
            setState { copy(message = "姓名不能为空") }
            return false
        }
        if (current.idCardNum.isBlank()) {
            setState { copy(message = "证件号码不能为空") }
            return false
        }
        // isSubmitting is set only after both checks pass; the early returns leave it unchanged.
        setState { copy(isSubmitting = true, message = null) }
        return userRepo.submitCertification(
            realName = current.realName,
            idCardNum = current.idCardNum
        ).fold(
            onSuccess = { ok ->
                if (ok) {
                    // Only an ok of true marks the user certified; a successful call returning
                    // false gets the failure message instead.
                    setState { copy(isSubmitting = false, certification = 1, message = null) }
                    true
                } else {
                    setState { copy(isSubmitting = false, message = "认证失败") }
                    false
                }
            },
            onFailure = { e ->
                setState { copy(isSubmitting = false, message = e.message ?: "认证失败") }
                false
            }
        )
    }
}
