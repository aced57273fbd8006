package com.GarvoZa.xunhuoapp.utils

import androidx.navigation.NavController

/**
 * 返回规则：
 * - 若上一个页面是 chat/chat?sessionId={sessionId}/history，则继续回退（以跳过 AI 文本阶段）
 * - 否则直接 safePopBackStack()
 * - 如果回退栈已空，回到 home
 */
fun NavController.popSkipAiTextOrGoHome() {
    // 文本聊天页可能是单路由或带参数形式，这里都覆盖一下
    val aiTextRoutes = setOf(
        "chat",
        "chat?sessionId={sessionId}",
        "history"
    )

    // Chat and history entries are popped one by one, then one more pop lands on the first other
    // page.
    while (true) {
        val prev = previousBackStackEntry ?: break
        // A missing previous entry or a null route ends the loop and falls through to home.
        val route = prev.destination.route ?: break

        if (route in aiTextRoutes) {
            // 继续回退，跳过 AI 文本阶段
            safePopBackStack()
            continue
        } else {
            // 返回到首个非 AI 目标
            safePopBackStack()
            return
        }
    }

    // 回退栈已无目标，回到 home（根）
    navigate("home") {
        // Popping up to the graph root inclusively leaves home as the only entry.
        popUpTo(0) { inclusive = true }
        launchSingleTop = true
    }
}

/** Pops the current page only when there is a page under it, so the graph is never left empty. */
fun NavController.safePopBackStack(): Boolean =
    previousBackStackEntry != null && popBackStack()

@JvmName("safePopBackStackOf")
fun safePopBackStack(nav: NavController): Boolean = nav.safePopBackStack()
