/*
 * Fetches every help category with its questions in one call; resultOf turns it into a Result.
 */
package com.GarvoZa.xunhuoapp.api.profile

import com.GarvoZa.xunhuoapp.api.ApiClient

/** 帮助中心：分类与各自的问题一次取回 */
class HelpCenterRepository(private val api: ProfileApi = ApiClient.retrofit.create(ProfileApi::class.java)) {
    suspend fun fetchHelpList(): Result<List<HelpCatalogVO>> = resultOf("加载失败") { api.getHelpList() }
}
