/*
 * Declares the Retrofit service for banners, paged news, top and green-pass lists, car price
 * queries and details, consult-price saving, category trees and three fee calculators. Every
 * method is a suspend call that returns a CommonResult envelope, and the paged lists come wrapped
 * in HomePageResult. Each POST sends its request object as the body along with a Tenant-Id header.
 * That header defaults to 1 when the caller omits the argument, and an explicit null makes
 * Retrofit leave the header off.
 */
package com.GarvoZa.xunhuoapp.api.home

import com.GarvoZa.xunhuoapp.api.auth.CommonResult
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface HomeApi {
    /**
     * This is the only GET call. It passes position as a query parameter and sends no Tenant-Id
     * header, unlike every POST below.
     */
    @GET("/app-api/promotion/banner/list")
    suspend fun getBannerList(@Query("position") position: Int): CommonResult<List<BannerVO>>

    @POST("/app-api/car/news/v1/list")
    suspend fun getListApi(@Body body: ContentListReq, @Header("Tenant-Id") tenantId: Int? = 1): CommonResult<HomePageResult<ContentItemVO>>

    @POST("/app-api/car/news/v1/get_top_list")
    suspend fun getTopList(@Body body: TopListReq, @Header("Tenant-Id") tenantId: Int? = 1): CommonResult<HomePageResult<TopItemVO>>

    @POST("/app-api/car/news/query/price/list")
    suspend fun getCarPriceList(@Body body: ContentListReq, @Header("Tenant-Id") tenantId: Int? = 1): CommonResult<HomePageResult<CarPriceVO>>

    @POST("/app-api/car/news/query/price/get_by_id")
    suspend fun getCarDetail(@Body body: CarDetailReq, @Header("Tenant-Id") tenantId: Int? = 1): CommonResult<TradeCarQueryPriceVO>

    @POST("/app-api/car/news/consult/price/saveOrUpdate")
    suspend fun saveOrUpdateConsultPrice(@Body body: com.GarvoZa.xunhuoapp.api.home.ConsultPriceSaveReq, @Header("Tenant-Id") tenantId: Int? = 1): CommonResult<Long>

    /**
     * Besides the tenant header, this call adds belongToWhere as a query parameter. Its default of
     * null keeps it out of the URL entirely.
     */
    @POST("/app-api/car/config/category/list_tree")
    suspend fun getCategoryTree(@Body body: CategoryReq, @Header("Tenant-Id") tenantId: Int? = 1, @Query("belongToWhere") belongToWhere: Int? = null): CommonResult<List<CategoryVO>>

    @POST("/app-api/car/news/category/list_tree")
    suspend fun getGreenCategoryTree(@Body body: CategoryReq, @Header("Tenant-Id") tenantId: Int? = 1): CommonResult<List<GreenCategoryNode>>

    @POST("/app-api/car/news/check/green/pass/list")
    suspend fun getGreenListApi(@Body body: ContentListReq, @Header("Tenant-Id") tenantId: Int? = 1): CommonResult<HomePageResult<GreenItemVO>>

    /**
     * The three calculator calls below share one shape: a typed fee request goes in and its
     * matching fee result comes back.
     */
    @POST("/app-api/car/calculator/necessary_fee")
    suspend fun necessaryFee(@Body body: NecessaryFeeReq, @Header("Tenant-Id") tenantId: Int? = 1): CommonResult<NecessaryFeeVo>

    @POST("/app-api/car/calculator/loan_fee")
    suspend fun loanFee(@Body body: LoanFeeReq, @Header("Tenant-Id") tenantId: Int? = 1): CommonResult<LoanFeeVo>

    @POST("/app-api/car/calculator/insurance_fee")
    suspend fun insuranceFee(@Body body: InsuranceFeeReq, @Header("Tenant-Id") tenantId: Int? = 1): CommonResult<InsuranceFeeVo>
}
