/*
 * Message text and its display time in milliseconds for one toast.
 */
package com.miteria.cargo.core

data class ToastData(
    val message: String,
    val duration: Long
)
