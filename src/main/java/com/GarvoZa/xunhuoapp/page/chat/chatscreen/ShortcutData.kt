package com.GarvoZa.xunhuoapp.page.chat.chatscreen

/**
 * 快捷功能项数据结构。
 */
internal data class ShortcutData(
    val iconRes: Int,       // 图标资源 ID
    val label: String,      // 显示文字
    val onClick: () -> Unit // 点击回调
)
