package com.miteria.cargo.core

import androidx.compose.runtime.Composable

/**
 * 内部数据类
 */
internal data class CargoDialogData(
    val id: String,
    val title: String = "温馨提示",
    val message: String = "",
    val confirmText: String = "确定",
    val dismissText: String = "取消",
    val onConfirm: () -> Unit = {},
    val onDismiss: () -> Unit = {},
    val autoDismiss: Boolean = true,
    val dismissOnBackPress: Boolean = true,
    val dismissOnClickOutside: Boolean = true,
    val showCancelButton: Boolean = true,
    val customContent: (@Composable () -> Unit)? = null
)
