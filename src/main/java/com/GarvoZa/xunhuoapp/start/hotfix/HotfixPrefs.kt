/*
 * Keeps two optional patch codes, one applied and one pending, in a single DataStore file, with
 * suspend get, set and clear helpers for each. Reads take one snapshot of the data flow and return
 * null when the key is absent. Each write or removal is its own atomic edit, so changing both
 * codes takes two separate transactions.
 */
package com.GarvoZa.xunhuoapp.start.hotfix

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 本地已应用与待应用的 [SystemAppPatchVO.patchCode]，以 DataStore `preferencesDataStore` 持久化。
 */
private val Context.hotfixDataStore by preferencesDataStore(name = "hotfix_prefs")

/**
 * Key for the code of the patch already applied; reads return null until it is set.
 */
private val KEY_APPLIED_PATCH_CODE = stringPreferencesKey("applied_patch_code")

/** 待应用的补丁码 */
private val KEY_PENDING_PATCH_CODE = stringPreferencesKey("pending_patch_code")

/**
 * first() waits for DataStore's current snapshot and then stops collecting, so this is a one-shot
 * read, not a subscription.
 */
suspend fun getAppliedPatchCode(ctx: Context): String? =
    ctx.hotfixDataStore.data.map { it[KEY_APPLIED_PATCH_CODE] }.first()

suspend fun setAppliedPatchCode(ctx: Context, code: String) {
    ctx.hotfixDataStore.edit { it[KEY_APPLIED_PATCH_CODE] = code }
}

suspend fun getPendingPatchCode(ctx: Context): String? =
    ctx.hotfixDataStore.data.map { it[KEY_PENDING_PATCH_CODE] }.first()

suspend fun setPendingPatchCode(ctx: Context, code: String) {
    ctx.hotfixDataStore.edit { it[KEY_PENDING_PATCH_CODE] = code }
}

/**
 * Removing a key that is absent changes nothing, and getPendingPatchCode then returns null.
 */
suspend fun clearPendingPatchCode(ctx: Context) {
    ctx.hotfixDataStore.edit { it.remove(KEY_PENDING_PATCH_CODE) }
}

/** 清除本地已应用的补丁码 */
suspend fun clearAppliedPatchCode(ctx: Context) {
    ctx.hotfixDataStore.edit { it.remove(KEY_APPLIED_PATCH_CODE) }
}
