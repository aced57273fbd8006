/*
 * Backs the profile edit screen. On creation it fills the form from the repository's cached user,
 * or else from a fresh fetch. The screen then edits the nickname and avatar and submits them with
 * save. Every update replaces uiState with a modified copy through setState.
 */
package com.GarvoZa.xunhuoapp.page.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.GarvoZa.xunhuoapp.api.auth.MemberUserInfoVO
import com.GarvoZa.xunhuoapp.api.auth.UserRepository

import kotlinx.coroutines.launch

class ProfileEditViewModel(
    private val userRepo: UserRepository = UserRepository()
) : ViewModel() {

    var uiState by mutableStateOf(ProfileEditUiState())
        private set

    private inline fun setState(reduce: ProfileEditUiState.() -> ProfileEditUiState) {
        uiState = uiState.reduce()
    }

    init {
        loadUserInfo()
    }

    // 初始化：优先使用已有的用户信息，没有再从接口获取
    private fun loadUserInfo() {
        viewModelScope.launch {
            // A cached user skips the network, and loading is never set, so the form fills without
            // a loading phase.
            val cached = userRepo.userInfo.value
            if (cached != null) {
                applyUserInfo(cached)
                return@launch
            }

            setState { copy(loading = true, errorMsg = null) }
            userRepo.refreshUser()
                .onSuccess { user ->
                    applyUserInfo(user)
                }
                .onFailure { e ->
                    setState { copy(loading = false, errorMsg = e.message ?: "获取用户信息失败") }
                }
        }
    }

    private fun applyUserInfo(user: MemberUserInfoVO) {
        setState {
            // Null fields become defaults: an empty nickname and ID, an unknown-date placeholder,
            // and certification 0.
            copy(
                loading = false,
                avatar = user.avatar,
                nickname = user.nickname ?: "",
                userId = user.userLoginExpandId ?: "",
                registerDate = user.registerDate ?: "未知",
                certification = user.certification ?: 0,
                errorMsg = null
            )
        }
    }

    fun onNicknameChange(newName: String) {
        // Caps the nickname at 16 characters, so a 20-character entry keeps its first 16.
        val limited = newName.take(16)
        setState { copy(nickname = limited) }
    }

    fun onAvatarChanged(url: String) {
        setState { copy(avatar = url) }
    }

    // 保存（调用更新接口）
    suspend fun save(): Boolean {
        // Reads the state once, so the request sends exactly the values checked here even if the
        // user edits during the call.
        val snapshot = uiState
        // A blank nickname, such as one of only spaces, fails without calling the repository.
        if (snapshot.nickname.isBlank()) {
            setState { copy(errorMsg = "昵称不能为空") }
            return false
        }

        setState { copy(saving = true, errorMsg = null) }
        // Returns true only when the update succeeds, and clears saving on both outcomes.
        return userRepo.updateUser(
            nickname = snapshot.nickname,
            avatar = snapshot.avatar
        ).fold(
            onSuccess = {
                setState { copy(saving = false, errorMsg = null) }
                true
            },
            onFailure = { e ->
                setState { copy(saving = false, errorMsg = e.message ?: "保存失败") }
                false
            }
        )
    }
}
