/*
 * Retrofit suspend declarations for member authentication: sending and checking SMS codes, plain,
 * SMS and social login, binding a phone after social login, token refresh and account
 * cancellation. Each call returns the shared CommonResult envelope. All calls except token refresh
 * send a Tenant-Id header that defaults to 1 when the caller leaves it out.
 */
package com.GarvoZa.xunhuoapp.api.auth

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface MemberAuthApi {
    @POST("/app-api/member/auth/sms-login")
    suspend fun smsLogin(
        @Body body: AppAuthSmsLoginReqVO,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<AppAuthLoginRespVO>

    /**
     * The payload is only a Boolean flag, so the code itself never comes back to the app.
     */
    @POST("/app-api/member/auth/send-sms-code")
    suspend fun sendSms(
        @Body body: AppAuthSmsSendReqVO,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<Boolean>

    /**
     * The refresh token goes in the query string, not a body, and no Tenant-Id header is sent.
     */
    @POST("/app-api/member/auth/refresh-token")
    suspend fun refreshToken(
        @Query("refreshToken") refreshToken: String
    ): CommonResult<RefreshTokenRespVO>

    @POST("/app-api/member/auth/login")
    suspend fun login(
        @Body body: AppAuthLoginReqVO,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<AppAuthLoginRespVO>

    @POST("/app-api/member/auth/social-login")
    suspend fun socialLogin(
        @Body body: AppAuthSocialLoginReqVO,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<AppAuthLoginRespVO>

    @POST("/app-api/member/auth/cancel")
    suspend fun cancelAccount(
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<Boolean>

    @POST("/app-api/member/auth/social-login-bind-phone")
    suspend fun socialLoginBindPhone(
        @Body body: SocialLoginBindPhoneParam,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<AppAuthLoginRespVO>

    @POST("/app-api/member/auth/validate-sms-code")
    suspend fun validateSmsCode(
        @Body body: AppAuthSmsValidateReqVO,
        @Header("Tenant-Id") tenantId: Int? = 1
    ): CommonResult<Boolean>
}
