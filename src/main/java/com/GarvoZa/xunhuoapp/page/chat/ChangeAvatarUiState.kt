/*
 * Immutable snapshot of the avatar list screen: loading flag, fetched avatars and error text.
 */
package com.GarvoZa.xunhuoapp.page.chat

import com.GarvoZa.xunhuoapp.api.chat.AvatarVO

data class ChangeAvatarUiState(
    val loading: Boolean = false,
    val avatarList: List<AvatarVO> = emptyList(),
    val errorMsg: String? = null
)
