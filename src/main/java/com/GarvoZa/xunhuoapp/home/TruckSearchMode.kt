package com.GarvoZa.xunhuoapp.home

/**
 * 搜索状态枚举
 * - HISTORY：历史
 * - SUGGEST：联想列表
 * - RESULT：搜索结果
 */
enum class TruckSearchMode { HISTORY, SUGGEST, RESULT }
