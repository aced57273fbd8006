package com.GarvoZa.xunhuoapp.api

/**
 * 统一接口返回封装类
 */
data class ApiEnvelope<T>(
    /**
     * 业务码，0 表示成功，其它为错误码
     */
    val code: Int,
    /**
     * 具体业务数据
     */
    val data: T,
    /**
     * 提示信息
     */
    val msg: String?
)
