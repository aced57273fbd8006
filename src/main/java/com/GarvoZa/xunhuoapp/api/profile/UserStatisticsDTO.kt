package com.GarvoZa.xunhuoapp.api.profile

/** 用户统计：关注、粉丝、获赞与收藏、动态、点赞、收藏（缺省为 null，界面按 0 显示） */
data class UserStatisticsDTO(
    val followCount: Int? = null,
    val vermicelliCount: Int? = null,
    val likeAddcollectCount: Int? = null,
    val dynamicCount: Int? = null,
    val likeCount: Int? = null,
    val collectCount: Int? = null
)
