/*
 * Holds the certification screen's loading flags, form fields, status code and optional message.
 */
package com.GarvoZa.xunhuoapp.page.profile

data class CertificationUiState(
    val isLoading: Boolean = false,
    val isSubmitting: Boolean = false,
    val realName: String = "",
    val idCardNum: String = "",
    val certification: Int = 0,
    val message: String? = null
)
