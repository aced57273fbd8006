/*
 * Holds one immutable snapshot of the profile screen (user info, counters, banners, error text),
 * whose defaults describe a screen that is still loading.
 */
package com.GarvoZa.xunhuoapp.page.profile

import com.GarvoZa.xunhuoapp.api.home.BannerVO

/**
 * Unlike the counts, which start at 0, avatarUrl and useDay default to null when unknown.
 */
data class ProfileUiState(
    val loading: Boolean = true,
    val nickname: String = "",
    val avatarUrl: String? = null,
    val useDay: Int? = null,
    val followCount: Int = 0,
    val fansCount: Int = 0,
    val likeAndCollectCount: Int = 0,
    val dynamicCount: Int = 0,
    val likeCount: Int = 0,
    val collectCount: Int = 0,
    val unreadNotifyCount: Int = 0,
    val unpaidCount: Int = 0,
    val undeliveredCount: Int = 0,
    val deliveredCount: Int = 0,
    val afterSaleCount: Int = 0,
    val bannerList: List<BannerVO> = emptyList(),
    val errorMsg: String? = null,
)
