package com.GarvoZa.xunhuoapp.api.home

/**
 * 车辆询价保存请求体。
 */
data class ConsultPriceSaveReq(
    val id: Long? = null,
    val carId: Long?,
    val name: String?,
    val phone: String?,
    val address: String?,
    val remark: String? = null,
)
