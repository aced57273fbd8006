package com.miteria.cargo.data

/**
 * 货源
 */
@kotlinx.serialization.Serializable
data class CargoItem(
    val id: Int = 0,
    val sn: String = "",

    // 地址信息
    @kotlinx.serialization.SerialName("from_city") val fromCity: String = "",
    @kotlinx.serialization.SerialName("from_district") val fromDistrict: String = "",
    @kotlinx.serialization.SerialName("from_detail") val fromDetail: String = "",
    @kotlinx.serialization.SerialName("to_city") val toCity: String = "",
    @kotlinx.serialization.SerialName("to_district") val toDistrict: String = "",
    @kotlinx.serialization.SerialName("to_detail") val toDetail: String = "",

    // 价格与距离
    val price: String = "",                                 // 价格（如 "3000"）
    @kotlinx.serialization.SerialName("price_unit") val priceUnit: String = "",    // 价格单位（"元/车"）
    @kotlinx.serialization.SerialName("price_per_km") val pricePerKm: String = "",
    val distance: Int = 0,                                  // 运输距离（km）

    // 货物信息
    @kotlinx.serialization.SerialName("cargo_weight") val cargoWeight: String = "",
    @kotlinx.serialization.SerialName("weight_unit") val weightUnit: String = "",  // 重量单位
    @kotlinx.serialization.SerialName("cargo_type") val cargoType: String = "",    // 货物类型
    @kotlinx.serialization.SerialName("cargo_name") val cargoName: String = "",    // 货物名称

    // 车辆信息
    @kotlinx.serialization.SerialName("car_model") val carModel: String = "",    // 车型
    @kotlinx.serialization.SerialName("car_length") val carLength: String = "",
    @kotlinx.serialization.SerialName("transport_type") val transportType: String = "",

    // 货源来源平台
    val platform: String = "",                            // 货源平台

    // 平台来源ID
    @kotlinx.serialization.SerialName("platform_id") val platformId: String = "",

    // 货源状态
    val status: String = "",                              // 货源状态

    // 时间信息
    @kotlinx.serialization.SerialName("publish_time") val publishTime: String = "",
    @kotlinx.serialization.SerialName("expire_time") val expireTime: String = "",
    @kotlinx.serialization.SerialName("created_at") val createdAt: String = "",
    @kotlinx.serialization.SerialName("updated_at") val updatedAt: String = "",

    // 分享链接
    @kotlinx.serialization.SerialName("mini_share") val miniShare: String = "",

    // 扩展字段
    @kotlinx.serialization.SerialName("cargo_exts") val cargoExtends: String = "", // 货物扩展字段
    @kotlinx.serialization.SerialName("boss") val bossName: String = "",            // 联系人
    @kotlinx.serialization.SerialName("boss_avatar") val bossAvatar: String = "",   // 联系人头像
    @kotlinx.serialization.SerialName("boss_rate") val bossRate: String = "",
    @kotlinx.serialization.SerialName("boss_stars") val bossStars: String = "",
    @kotlinx.serialization.SerialName("boss_ordercount") val bossOrderCount: String = "0",
    @kotlinx.serialization.SerialName("cargo_loadtimeTxt") val cargoLoadTimeTxt: String = "0", // 装车时间

    // 其他字段
    @kotlinx.serialization.SerialName("sharing_type") val sharingType: String = "", // 共享类型
    val goods: String = "",                             // 货物数据
    @kotlinx.serialization.SerialName("carinfo") val carInfo: String = "",          // 车辆数据

    // 数据版本，默认取创建时的时间戳
    @kotlin.jvm.Transient val dataVersion: Long = System.currentTimeMillis()
)
