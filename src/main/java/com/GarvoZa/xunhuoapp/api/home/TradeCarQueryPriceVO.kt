package com.GarvoZa.xunhuoapp.api.home

import com.google.gson.annotations.SerializedName

/**
 * 车辆询价信息
 */
data class TradeCarQueryPriceVO(
    val id: Long? = null,
    val color: String? = null,
    val carType: String? = null,
    val platform: String? = null,
    val driveForm: String? = null,
    val engine: String? = null,
    val energyConsumption: String? = null,
    val powerOutput: String? = null,
    val carLength: Double? = null,
    val vehicleTypeStr: String? = null,   // 车辆类型
    val brandStr: String? = null,         // 品牌
    // 参数
    val gearbox: String? = null,
    val productCode: String? = null,
    val wheelbase: String? = null,
    val rearAxle: String? = null,
    // 轮胎
    val tireConfigId: Long? = null,
    // 驾驶室
    val cockpitConfigId: Long? = null,
    // 货箱
    val cargoBoxConfigFirstId: Long? = null,
    val cargoBoxConfigSecondId: Long? = null,
    // 环保
    val environmentProtectionConfigId: Long? = null,
    val minPrice: Double? = null,
    val maxPrice: Double? = null,
    val status: String? = null,
    val fileUrls: List<String>? = null,   // 文件地址
    val creator: String? = null,
    val createTime: String? = null,
    val firstCatalogId: Long? = null,     // 一级目录 id
    val firstCatalogName: String? = null, // 一级目录名称
    val secondCatalogId: Long? = null,    // 二级目录 id
    val secondCatalogName: String? = null,// 二级目录名称
    val cockpitType: String? = null,      // 驾驶室类型
    val cockpitDescription: String? = null,// 驾驶室描述
    val cockpitVersion: String? = null,   // 驾驶室版本
    val tireType: String? = null,         // 轮胎类型
    val tireDescription: String? = null,  // 轮胎描述
    val cargoBoxConfigDescription: String? = null,
    val cargoBoxConfigSecondDescription: String? = null,
    val environmentProtectionDescription: String? = null,// 环保描述
    val environmentProtectionType: String? = null,       // 环保类型
    @SerializedName("description") val description: String? = null,
    @SerializedName("fuelTankType") val fuelTankType: String? = null,  // 油箱类型
    @SerializedName("fuelTankCapacity") val fuelTankCapacity: String? = null, // 油箱容量
    @SerializedName("newsIdList") val newsIdList: List<Long>? = null,
    @SerializedName("newsVOList") val newsVOList: List<TruckKnowledgeVO>? = null
)
