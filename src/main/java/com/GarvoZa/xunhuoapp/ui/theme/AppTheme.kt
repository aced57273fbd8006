/*
 * Builds one fixed dark Material 3 color scheme and exposes AppTheme, which applies it with
 * default Typography whatever the system's light or dark setting. Chat-bubble colors are bound to
 * the primary and surfaceVariant roles, so any component reading those roles gets them, and roles
 * not set here keep darkColorScheme's defaults.
 */
package com.GarvoZa.xunhuoapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val CaretColor = Color(0xFF7D6AED)

// ===== 全局配色（暗色）=====
// 你可以把这两个换成你的品牌主色/强调色
private val AccentMint  = Color(0xFF22D3EE) // 薄荷青绿
/**
 * Used as the scheme background; surface is set slightly lighter so cards stand out from it.
 */
private val DarkBg      = Color(0xFF121212) // 深灰黑

// （可选）暗色层级，减少硬编码
private val DarkBubbleMe     = Color(0xFF3B82F6) // 我的气泡底色
private val DarkBubbleMeText = Color(0xFFFFFFFF) // 我的气泡文字
/**
 * Bound to surfaceVariant, with DarkBubbleOtherText as onSurfaceVariant.
 */
private val DarkBubbleOther       = Color(0xFF1F1F1F) // 他人气泡底色
private val DarkBubbleOtherText   = Color(0xFFE0E0E0) // 他人气泡文字

// ===================================

// ===== 全局配色（暗色）=====
private val AppColors = darkColorScheme(


    primary          = DarkBubbleMe, // 我的气泡底
    onPrimary        = DarkBubbleMeText, //我的气泡字


    secondary        = AccentMint,
    onSecondary      = Color.Black,


    background       = DarkBg,


    surface          = Color(0xFF1C1C1E),
    onSurface        = Color(0xFFE0E0E0),
    surfaceVariant   = DarkBubbleOther, // 他人气泡底
    onSurfaceVariant = DarkBubbleOtherText, // 他人气泡字


    outlineVariant   = Color(0xFF2E2E2E),
)
// =====================================

// ===== 主题入口 =====
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // 全局固定用暗色
    MaterialTheme(
        colorScheme = AppColors,
        typography = Typography(),
        content = content
    )
}
