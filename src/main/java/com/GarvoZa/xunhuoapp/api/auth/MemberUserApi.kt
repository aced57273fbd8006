/*
 * Retrofit suspend declarations for the current member's profile: reading and updating user info,
 * changing the mobile number, and submitting or reading certification. Every call sends a
 * Tenant-Id header defaulting to 1 and returns the CommonResult envelope.
 */
package com.GarvoZa.xunhuoapp.api.auth

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

/* ----------  用户信息 ---------- */
interface MemberUserApi {
    @GET("/app-api/member/user/get")
    suspend fun getUserInfo(
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<MemberUserInfoVO>

    @PUT("/app-api/member/user/update")
    suspend fun updateUser(
        @Body body: UpdateUserReq,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<Boolean>

    @PUT("/app-api/member/user/direct/update-mobile")
    suspend fun updateMobile(
        @Body body: UpdateMobileReq,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<Boolean>

    // 用户认证
    @POST("/app-api/member/user/certification")
    suspend fun userCertification(
        @Body body: UserCertificationReq,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<Boolean>

    /**
     * Reads back what userCertification submitted, since the write returns only a Boolean flag.
     */
    @GET("/app-api/member/user/find/certification")
    suspend fun getCertification(
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<UserCertificationVO>
}
