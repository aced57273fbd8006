/*
 * Immutable snapshot of the protocol page: loading flag, title, text and optional error.
 */
package com.GarvoZa.xunhuoapp.auth

data class ProtocolUiState(
    val loading: Boolean = false,
    val title: String = "",
    val content: String = "",
    val errorMsg: String? = null,
)
