/*
 * Holds the profile edit form: the user's display fields plus separate flags for initial loading
 * and saving.
 */
package com.GarvoZa.xunhuoapp.page.profile

data class ProfileEditUiState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    val avatar: String? = null,
    val nickname: String = "",
    val userId: String = "",
    val registerDate: String = "",
    val certification: Int = 0,
    val errorMsg: String? = null
)
