package com.GarvoZa.xunhuoapp.core

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.GarvoZa.xunhuoapp.api.AuthTokenProvider
import com.GarvoZa.xunhuoapp.auth.authDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The local stores that hold what this account entered: search histories and the ask-price contact. */
private val userPrefsFiles = listOf("history_sp", "xk_pref", "green_search_sp", "cars_search_sp", "ask_price_form_cache")

/**
 * 彻底退出：清空登录存储（token、用户 id、手机号标记、AI 头像）与内存中的 token，
 * 再清掉本机为该账号保存的搜索历史与询价联系人。界面状态（聊天等）由调用方重置。
 */
suspend fun fullLogoutCleanup(context: Context) {
    context.authDataStore.edit { it.clear() }
    AuthTokenProvider.clear()
    withContext(Dispatchers.IO) {
        userPrefsFiles.forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
    }
}
