/*
 * A stateless singleton turns home-screen needs into ApiClient.homeApi calls: category trees,
 * paged content and search lists, top items, banners, the green channel, car prices, car details,
 * price consultation and three fee estimates. Each method builds a request object, awaits the
 * suspending call, and returns the payload only when the response code is 0 and data is present.
 * Otherwise it falls back to an empty list, a default HomePageResult or null. The list and
 * category methods let exceptions from the call reach the caller. loadCarDetail, saveConsultPrice
 * and the fee methods catch any Exception, log it and return null.
 */
package com.GarvoZa.xunhuoapp.api.home

import android.util.Log
import com.GarvoZa.xunhuoapp.api.ApiClient
import com.GarvoZa.xunhuoapp.api.auth.CommonResult

object HomeRepository {

    /** 分类树 */
    suspend fun loadCategories(): List<CategoryVO> {
        val resp = ApiClient.homeApi.getCategoryTree(CategoryReq())
        // Any non-zero code, or a null payload, yields an empty list, so an empty tree and a
        // failed call look the same to callers.
        return if (resp.code == 0) resp.data ?: emptyList() else emptyList()
    }

    /** 内容列表（分页） */
    suspend fun loadList(pageNo: Int, pageSize: Int, firstCatalogId: Long?): HomePageResult<ContentItemVO> {
        val resp = ApiClient.homeApi.getListApi(
            ContentListReq(pageNo = pageNo, pageSize = pageSize, firstCatalogId = firstCatalogId)
        )
        // Logs the whole response through its toString on every page load, before the code is
        // checked.
        Log.i("测试3","拉取内容"+resp)
        // On a non-zero code or missing data the caller gets a freshly built HomePageResult with
        // that class's defaults, not an exception.
        return if (resp.code == 0 && resp.data != null) resp.data else HomePageResult()
    }

    /** 搜索列表（分页） */
    suspend fun loadListWithSearch(
        pageNo: Int,
        pageSize: Int,
        firstCatalogId: Long?,
        keyword: String?
    ): HomePageResult<ContentItemVO> {
        // Builds the same request as loadList plus contentKeyword; with a null keyword the request
        // carries the same values loadList sends.
        val resp = ApiClient.homeApi.getListApi(
            ContentListReq(
                pageNo = pageNo,
                pageSize = pageSize,
                contentKeyword = keyword,
                firstCatalogId = firstCatalogId
            )
        )
        return if (resp.code == 0 && resp.data != null) resp.data else HomePageResult()
    }

    /** 置顶列表 */
    suspend fun loadTopList(pageSize: Int = 5): List<TopItemVO> {
        // Always asks for page 1, so pageSize caps the number of items: the default 5 returns at
        // most the first 5 records. Only records is kept from the paged payload.
        val resp = ApiClient.homeApi.getTopList(TopListReq(1, pageSize))
        return if (resp.code == 0 && resp.data != null) resp.data.records else emptyList()
    }

    /** Banner */
    suspend fun loadBanners(position: Int = 6): List<BannerVO> {
        // The default position 6 is forwarded unchanged to getBannerList.
        val resp = ApiClient.homeApi.getBannerList(position)
        return if (resp.code == 0 && resp.data != null) resp.data else emptyList()
    }

    // ===== 绿通频道 =====

    /** 绿通分类树 */
    suspend fun loadGreenCategories(): List<GreenCategoryNode> {
        // Uses the fixed catalogType "GreenChannel" with empty strings for name and status, and
        // returns the green-specific node type instead of CategoryVO.
        val resp = ApiClient.homeApi.getGreenCategoryTree(
            CategoryReq(categoryName = "", status = "", catalogType = "GreenChannel")
        )
        return if (resp.code == 0) resp.data ?: emptyList() else emptyList()
    }

    /** 绿通列表（分页） */
    suspend fun loadGreenList(
        pageNo: Int, pageSize: Int,
        firstCategoryId: Long?, secondCategoryId: Long?,
        keyword: String?
    ): HomePageResult<GreenItemVO> {
        // queryTypeList is fixed to 1 and 2 on every call. The first and second category ids fill
        // firstCatalogId and secondCatalogId.
        val resp = ApiClient.homeApi.getGreenListApi(
            ContentListReq(
                queryTypeList = listOf(1, 2),
                pageNo = pageNo, pageSize = pageSize,
                firstCatalogId = firstCategoryId,
                secondCatalogId = secondCategoryId,
                contentKeyword = keyword
            )
        )
        return if (resp.code == 0 && resp.data != null) resp.data else HomePageResult()
    }

    // ===== 车价频道 =====

    /** 车价列表（分页，带车型筛选） */
    suspend fun loadCarPriceList(
        pageNo: Int, pageSize: Int,
        brand: Long?,
        vehicleTypeId: Long? = null,
        status: String? = null,
        keyword: String? = null
    ): HomePageResult<CarPriceVO> {
        // brand is sent as lineId while firstCatalogId is forced to null. Passing vehicleTypeId or
        // status by name selects this overload, since the other one lacks them.
        val resp = ApiClient.homeApi.getCarPriceList(
            ContentListReq(
                pageNo = pageNo,
                pageSize = pageSize,
                firstCatalogId = null,
                contentKeyword = keyword,
                status = status,
                vehicleTypeId = vehicleTypeId,
                lineId = brand
            )
        )
        return if (resp.code == 0 && resp.data != null) resp.data else HomePageResult()
    }

    /** 车价列表（分页，按 firstCatalogId） */
    suspend fun loadCarPriceList(
        pageNo: Int, pageSize: Int,
        firstCatalogId: Long?,
        keyword: String? = null
    ): HomePageResult<CarPriceVO> {
        // The same id fills both firstCatalogId and lineId; for example, firstCatalogId 7 sends
        // firstCatalogId=7 and lineId=7.
        val resp = ApiClient.homeApi.getCarPriceList(
            ContentListReq(
                pageNo = pageNo, pageSize = pageSize,
                firstCatalogId = firstCatalogId,
                contentKeyword = keyword,
                lineId = firstCatalogId
            )
        )
        return if (resp.code == 0 && resp.data != null) resp.data else HomePageResult()
    }

    // ===== 通用分类 =====

    /** 按类型加载分类 */
    suspend fun loadCategoriesByType(
        type: String?,
        categoryName: String? = "",
        status: String? = ""
    ): List<CategoryVO> {
        // Unlike loadCategories, passes belongToWhere = 1 alongside the request. categoryName and
        // status default to empty strings, and null is allowed for either.
        val resp = ApiClient.homeApi.getCategoryTree(
            CategoryReq(categoryName = categoryName, status = status, catalogType = type),
            belongToWhere = 1
        )
        return if (resp.code == 0) resp.data ?: emptyList() else emptyList()
    }

    // ===== 车型详情 =====

    /** 车型详情 */
    suspend fun loadCarDetail(id: Long): TradeCarQueryPriceVO? {
        // Network or parsing failures and a missing payload all end as null, so callers only see
        // whether a detail object came back.
        return try {
            val resp = ApiClient.homeApi.getCarDetail(CarDetailReq(id))
            if (resp.code == 0 && resp.data != null) resp.data else null
        } catch (e: Exception) {
            Log.e("TruckDetail", "loadCarDetail error", e)
            null
        }
    }

    // ===== 车型试算 =====

    /** 咨询询价 */
    suspend fun saveConsultPrice(
        carId: Long,
        name: String?,
        phone: String?,
        address: String?,
        remark: String? = null
    ): Long? {
        return try {
            val resp = ApiClient.homeApi.saveOrUpdateConsultPrice(
                ConsultPriceSaveReq(
                    carId = carId,
                    name = name,
                    phone = phone,
                    address = address,
                    remark = remark
                )
            )
            // Only the code is checked; the Long payload can still be null on success and is
            // passed through as is.
            if (resp.code == 0) resp.data else null
        } catch (e: Exception) {
            Log.e("ConsultPrice", "saveConsultPrice error", e)
            null
        }
    }

    /** 必要花费试算 */
    suspend fun loadNecessaryFee(
        price: Int,
        operationType: String?,
        energyType: String?
    ): NecessaryFeeVo? {
        return try {
            // A null operationType becomes "OPERATING", while energyType is forwarded even when
            // null.
            val resp = ApiClient.homeApi.necessaryFee(NecessaryFeeReq(price, operationType ?: "OPERATING", energyType))
            // The request parameters are logged on both branches, and the returned fee object is
            // logged only on success, so the log shows which path was taken.
            if (resp.code == 0 && resp.data != null) {
                Log.i("19837 必要花费请求参数1",price.toString()+","+operationType+","+energyType)
                Log.i("19837 必要花费",resp.data.toString())
                resp.data
            } else {
                Log.i("19837 必要花费请求参数2",price.toString()+","+operationType+","+energyType)
                null
            }

        } catch (e: Exception) {
            Log.e("必要花费", "loadNecessaryFee error", e)
            null
        }
    }

    /** 保险费用试算 */
    suspend fun loadInsuranceFee(
        price: Int,
        vehicleType: String?,
        operationType: String?,
        insuranceLevelList: List<InsuranceFeeList>?
    ): InsuranceFeeVo? {
        return try {
            // A null insuranceLevelList is sent as an empty list, and a null operationType falls
            // back to "OPERATING", as in loadNecessaryFee.
            val resp = ApiClient.homeApi.insuranceFee(
                InsuranceFeeReq(price, vehicleType, operationType ?: "OPERATING", insuranceLevelList = insuranceLevelList.orEmpty())
            )
            if (resp.code == 0 && resp.data != null) {
                Log.i("19837 保险费用请求参数1",price.toString()+","+vehicleType+","+operationType+","+insuranceLevelList)
                Log.i("19837 保险费用",resp.data.toString())
                resp.data
            } else {
                Log.i("19837 保险费用请求参数2",price.toString()+","+vehicleType+","+operationType+","+insuranceLevelList)
                null
            }

        } catch (e: Exception) {
            Log.e("保险费用", "loadNecessaryFee error", e)
            null
        }
    }

    /** 贷款费用试算 */
    suspend fun loadLoanFee(
        downPaymentRatio: Double,
        price: Int,
        installmentCount: Int
    ): LoanFeeVo? {
        return try {
            // Arguments are passed positionally in the order ratio, price, count with no range
            // check here; for example, 0.3, 200000 and 36 go to LoanFeeReq unchanged.
            val resp = ApiClient.homeApi.loanFee(LoanFeeReq(downPaymentRatio, price,installmentCount))
            if (resp.code == 0 && resp.data != null) {
                Log.i("19837 贷款费用请求参数1",price.toString()+","+downPaymentRatio+","+installmentCount)
                Log.i("19837 贷款费用",resp.data.toString())
                resp.data
            } else {
                Log.i("19837 贷款费用请求参数2",price.toString()+","+downPaymentRatio+","+installmentCount)
                null
            }

        } catch (e: Exception) {
            Log.e("贷款费用", "loadLoanFee error", e)
            null
        }
    }

}
