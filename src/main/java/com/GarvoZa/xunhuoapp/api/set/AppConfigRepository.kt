/*
 * Loads the app config list on the IO dispatcher and returns one entry, with any error captured as
 * a failed Result.
 */
package com.GarvoZa.xunhuoapp.api.set

import com.GarvoZa.xunhuoapp.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App 配置仓库：获取隐私政策、用户协议等配置
 */
class AppConfigRepository(
    private val api: SystemAppConfigApi = ApiClient.systemAppConfigApi
) {
    suspend fun getConfig(): Result<AppConfigVO> = withContext(Dispatchers.IO) {
        runCatching {
            val res = api.configList()
            // Rejecting an empty list here keeps first() below from throwing.
            if (res.code != 0 || res.data.isNullOrEmpty()) {
                throw RuntimeException(res.msg ?: "获取配置失败")
            }
            // 优先取第二条配置，不存在时取第一条
            res.data.getOrNull(1) ?: res.data.first()
        }
    }
}
