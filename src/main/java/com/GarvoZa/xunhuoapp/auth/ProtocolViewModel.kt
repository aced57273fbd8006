/*
 * Loads agreement text for the protocol page: load launches a coroutine that marks the state as
 * loading, fetches the app config, and maps the requested type to a title and one config field.
 * Every update goes through setState, which assigns a new copy of uiState so that Compose
 * observers recompose.
 */
package com.GarvoZa.xunhuoapp.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.GarvoZa.xunhuoapp.api.set.AppConfigRepository
import com.GarvoZa.xunhuoapp.api.set.AppConfigVO
import kotlinx.coroutines.launch

/**
 * 协议页状态管理
 *
 * 负责加载和管理用户协议、隐私政策的内容。
 *
 * @param repo 应用配置仓库
 */
class ProtocolViewModel(
    private val repo: AppConfigRepository = AppConfigRepository()
) : ViewModel() {

    var uiState by mutableStateOf(ProtocolUiState())
        private set

    private fun setState(reducer: ProtocolUiState.() -> ProtocolUiState) { uiState = uiState.reducer() }

    /**
     * 加载协议内容
     *
     * @param type 协议类型：1-隐私政策 2-用户协议 3-个人信息保护声明
     */
    fun load(type: Int) {
        viewModelScope.launch {
            // Clearing errorMsg hides the message from an earlier failed load while the new
            // request runs.
            setState { copy(loading = true, errorMsg = null) }
            repo.getConfig()
                .onSuccess { cfg: AppConfigVO ->
                    val title: String
                    val content: String
                    // A null field becomes an empty string, and an unknown type such as 4 gets the
                    // generic title and no content.
                    when (type) {
                        1 -> { title = "隐私政策";  content = cfg.privacyPolicy ?: ""}
                        2 -> { title = "用户协议";  content = cfg.userAgreement ?: ""}
                        3 -> { title = "个人信息保护声明";  content = cfg.informationProtection ?: ""}
                        else -> { title = "协议详情";  content = "" }
                    }
                    setState { copy(loading = false, title = title, content = content, errorMsg = null) }
                }
                .onFailure { e ->
                    setState { copy(loading = false, errorMsg = e.message ?: "加载失败") }
                }
        }
    }
}
