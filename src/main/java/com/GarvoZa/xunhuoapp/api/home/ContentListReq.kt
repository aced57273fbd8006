package com.GarvoZa.xunhuoapp.api.home

/**
 * 内容列表请求体。
 *
 * @param queryTypeList 默认传 [1,2]
 * @param pageNo        当前页
 * @param pageSize      每页条数
 * @param firstCatalogId 一级分类 id
 * @param secondCatalogId 二级分类 id（可选）
 */
data class ContentListReq(
    val queryTypeList: List<Int> = listOf(1, 2),
    val pageNo: Int,
    val pageSize: Int,
    val firstCatalogId: Long?,
    val secondCatalogId: Long? = null,
    val contentKeyword: String? = null,
    val status: String? = null,
    val vehicleTypeId: Long? = null,
    val lineId: Long? = null,
)
