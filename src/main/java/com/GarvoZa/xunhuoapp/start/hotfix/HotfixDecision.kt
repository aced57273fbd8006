/*
 * These are the outcomes of a patch check, and only NeedDownload carries the server record that
 * the download step needs.
 */
package com.GarvoZa.xunhuoapp.start.hotfix

sealed interface HotfixDecision {
    data object NoPatch : HotfixDecision                 // 无补丁、查询失败或 status!=1
    data object BaselineMismatch : HotfixDecision        // 基线版本不一致
    data object AlreadyLatest : HotfixDecision           // 已应用同一补丁码
    data class  NeedDownload(val vo: SystemAppPatchVO) : HotfixDecision
}
