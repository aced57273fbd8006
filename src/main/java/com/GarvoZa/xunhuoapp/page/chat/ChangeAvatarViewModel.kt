/*
 * Holds the avatar picker's screen state in one StateFlow and fetches the avatar list as soon as
 * the view model is created. It also binds a chosen image to a user, asks AuthViewModel to refresh
 * its AI image after a successful bind, and reports the outcome through a callback.
 */
package com.GarvoZa.xunhuoapp.page.chat

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.chat.ChangeAvatarRepository
import com.GarvoZa.xunhuoapp.auth.AuthViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChangeAvatarViewModel(
    private val authVm: AuthViewModel,
): ViewModel() {
    /**
     * Each update copies the current state, so fields not named in copy, such as avatarList during
     * a bind, keep their values.
     */
    private val _ui = MutableStateFlow(ChangeAvatarUiState())
    val ui: StateFlow<ChangeAvatarUiState> = _ui.asStateFlow()

    init {
        loadAvatarList()
    }

    fun loadAvatarList() {
        viewModelScope.launch {
            // Clears any earlier error so a retry starts from a clean loading state.
            _ui.value = _ui.value.copy(loading = true, errorMsg = null)
            runCatching {
                ChangeAvatarRepository.loadAvatarList()
            }.onSuccess { list ->
                Log.i("测试19837", "调用了头像列表" + list)
                _ui.value = _ui.value.copy(
                    loading = false,
                    avatarList = list
                )
            }.onFailure { e ->
                Log.i("测试19837", "调用失败了头像列表" + e)
                _ui.value = _ui.value.copy(
                    loading = false,
                    errorMsg = e.message ?: "加载头像列表失败"
                )
            }
        }
    }

    fun bindAvatar(
        userId: Long?,
        imageId: Int,
        onResult: (success: Boolean, message: String) -> Unit
    ) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true)

            // Any exception from the repository lands in onFailure instead of escaping the
            // coroutine.
            runCatching {
                ChangeAvatarRepository.loadBindAvatar(userId, imageId)
            }.onSuccess {
                Log.i("测试19837", "更换了头像userId=$userId, imageId=$imageId")

                _ui.value = _ui.value.copy(loading = false)

                // 刷新 AI 头像（不携带参数）
                authVm.refreshAiImage()

                // Runs only after loading is cleared and the refresh is requested, so the caller
                // sees the settled state.
                onResult(true, "更换头像成功")
            }.onFailure { e ->
                _ui.value = _ui.value.copy(
                    loading = false,
                    errorMsg = e.message ?: "更换头像失败"
                )
                // The same fallback text goes to both errorMsg and the callback when the exception
                // has no message.
                onResult(false, e.message ?: "更换头像失败")
            }
        }
    }
}
