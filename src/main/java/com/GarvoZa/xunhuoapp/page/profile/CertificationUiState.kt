package com.GarvoZa.xunhuoapp.page.profile

/**
 * The defaults describe the state before anything loads: no flags set, empty fields and no error.
 */
data class CertificationUiState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    val realName: String = "",
    val idCardNum: String = "",
    val certification: Int = 0,
    val errorMsg: String? = null
)
