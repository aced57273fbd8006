// Stand-in server (see StubServer.kt): the home feed, green channel, truck market and its fee calculators.
package stub

import kotlin.math.pow

internal fun StubServer.homeRoutes() {
    val categories = { db.trucks["categories"].rows() }
    fun nameOf(id: Long?) = categories().firstOrNull { it.l("id") == id }?.s("catalogName")
    fun paged(c: Call, list: List<Any?>) = mapOf("total" to list.size, "records" to c.page(list))
    fun keyword(c: Call) = c.p("contentKeyword", "searchKey", "keyword")
    fun news(n: Row) = mapOf("id" to n.l("id"), "type" to n.l("type"), "title" to n["title"], "fileUrl" to "${baseUrl}images/news-${n.l("id")}.png",
        "videoType" to n.l("videoType"), "clickCount" to n.l("clickCount"), "creator" to n["creator"],
        "avatar" to "${baseUrl}images/creator-${n.s("creator")}.png", "address" to n["address"], "publishDate" to n.l("publishDate"))
    fun truck(p: Row) = mapOf("id" to p.l("id"), "platform" to p.s("productCode")!!.substringBefore(' '), "productCode" to p["productCode"],
        "minPrice" to p["minPrice"], "maxPrice" to p["maxPrice"], "fileUrls" to (1..3).map { "${baseUrl}images/truck-${p.l("id")}-$it.png" },
        "status" to p["status"], "brand" to p.l("brand"), "brandStr" to nameOf(p.l("brand")), "vehicleTypeId" to p.l("vehicleTypeId"),
        "vehicleTypeStr" to nameOf(p.l("vehicleTypeId")), "environmentProtectionType" to nameOf(p.l("envId")))

    api("/promotion/banner/list") { c -> db.home["banners"].rows().filter { it.l("position") == (c.l("position") ?: 6L) }.map { it - "position" } }
    api("/car/news/v1/list") { c ->
        val types = (c.json["queryTypeList"] as? List<*>)?.map { str(it)!!.toLong() } ?: listOf(1L, 2L)
        val kw = keyword(c)
        paged(c, db.home["news"].rows().filter { n ->
            n.l("type") in types && (c.l("firstCatalogId")?.let { it == n.l("catalogId") } ?: true) && (kw == null || n.s("title")!!.contains(kw))
        }.sortedByDescending { it.l("publishDate") }.map(::news))
    }
    api("/car/news/v1/get_top_list") { c ->
        paged(c, db.home["news"].rows().sortedByDescending { it.l("clickCount") }.map { mapOf("id" to it.l("id"), "title" to it["title"], "clickCount" to it.l("clickCount")) })
    }
    api("/car/config/category/list_tree") { c ->
        val type = c.p("catalogType", "type") ?: "ContentType"
        categories().filter { it["type"] == type && (c.p("categoryName")?.let { n -> it.s("catalogName")!!.contains(n) } ?: true) }
            .map { (it - "type") + ("catalogFileUrl" to "${baseUrl}images/category-${it.l("id")}.png") }
    }
    api("/car/news/category/list_tree") { c ->
        fun node(n: Row): Map<String, Any?> = mapOf("id" to n.l("id"), "catalogName" to n["catalogName"],
            "catalogFileUrl" to "${baseUrl}images/green-${n.l("id")}.png", "children" to n["children"].rows().map(::node))
        db.green["categories"].rows().filter { n -> c.p("categoryName")?.let { n.s("catalogName")!!.contains(it) } ?: true }.map(::node)
    }
    api("/car/news/check/green/pass/list") { c ->
        val first = c.l("firstCatalogId", "firstCategoryId"); val second = c.l("secondCatalogId", "secondCategoryId"); val kw = keyword(c)
        val parentOf = db.green["categories"].rows().flatMap { p -> p["children"].rows().map { it.l("id") to p.l("id") } }.toMap()
        paged(c, db.green["items"].rows().filter { i ->
            (second == null || i.l("catalogId") == second) && (first == null || parentOf[i.l("catalogId")] == first) &&
                (kw == null || i.s("name")!!.contains(kw) || i.s("alias")!!.contains(kw))
        }.map { mapOf("id" to it.l("id"), "name" to it["name"], "alias" to it["alias"], "fileUrl" to "${baseUrl}images/green-item-${it.l("id")}.png") })
    }
    api("/car/news/query/price/list") { c ->
        val brand = c.l("lineId", "brand", "brandId", "firstCatalogId"); val type = c.l("vehicleTypeId", "carTypeId")
        val status = c.p("status", "saleStatus"); val kw = keyword(c)
        paged(c, db.trucks["prices"].rows().map(::truck).filter { t ->
            (brand == null || t["brand"] == brand) && (type == null || t["vehicleTypeId"] == type) && (status == null || t["status"] == status) &&
                (kw == null || listOf("productCode", "brandStr", "vehicleTypeStr").any { t[it].toString().contains(kw, true) })
        })
    }
    api("/car/news/query/price/get_by_id") { c ->
        val p = db.trucks["prices"].rows().firstOrNull { it.l("id") == c.l("id") } ?: throw Fail(404, "车型不存在")
        val env = categories().first { it.l("id") == p.l("envId") }
        val newsIds = (p["newsIdList"] as List<*>).map { str(it)!!.toLong() }
        p - "envId" + truck(p) + mapOf("carType" to nameOf(p.l("vehicleTypeId")), "firstCatalogId" to p.l("brand"), "firstCatalogName" to nameOf(p.l("brand")),
            "secondCatalogId" to p.l("vehicleTypeId"), "secondCatalogName" to nameOf(p.l("vehicleTypeId")), "environmentProtectionConfigId" to env.l("id"),
            "environmentProtectionDescription" to env["description"], "newsIdList" to newsIds,
            "newsVOList" to db.home["news"].rows().filter { it.l("id") in newsIds }.map(::news))
    }
    api("/car/news/consult/price/saveOrUpdate") { c ->
        val carId = c.l("carId")?.takeIf { id -> db.trucks["prices"].rows().any { it.l("id") == id } } ?: throw Fail(400, "车型不存在")
        val name = c.p("name", "contact") ?: throw Fail(400, "请填写联系人")
        val phone = c.p("phone", "mobile")?.takeIf { it.matches(Regex("1\\d{10}")) } ?: throw Fail(400, "手机号格式不正确")
        val row = c.l("id")?.let { id -> db.consults.firstOrNull { it.l("id") == id } ?: throw Fail(400, "询价单不存在") }
            ?: mutableMapOf<String, Any?>("id" to db.nextId()).also { db.consults += it }
        row.putAll(mapOf("carId" to carId, "name" to name, "phone" to phone, "address" to c.p("address", "ownAddress"),
            "remark" to c.p("remark", "demand"), "userId" to userOf(c.token)?.l("id")))
        row.l("id")
    }

    // fee calculators: everything computed from the request
    api("/car/calculator/necessary_fee") { c ->
        val price = c.d("price")?.takeIf { it > 0 } ?: throw Fail(400, "请输入车价")
        val electric = c.p("energyType") == "NEW_ENERGY"
        val items = listOfNotNull(
            listOf("PURCHASE_TAX", "购置税", if (electric) "新能源货车免征" else "车价÷1.13×10%", if (electric) 0.0 else round2(price / 1.13 * 0.1)),
            listOf("LICENSE_FEE", "上牌费", "号牌、行驶证工本费", 500.0),
            listOf("VEHICLE_TAX", "车船税", "按整备质量计征", if (electric) 0.0 else 900.0),
            if (c.p("operationType") != "NON_OPERATING") listOf("OPERATION_CERT", "道路运输证", "营运车辆办理", 1000.0) else null)
        mapOf("fee" to round2(items.sumOf { it[3] as Double }), "detailVOList" to items.map { mapOf("feeType" to it[0], "feeName" to it[1], "description" to it[2], "fee" to it[3]) })
    }
    api("/car/calculator/insurance_fee") { c ->
        val price = c.d("price")?.takeIf { it > 0 } ?: throw Fail(400, "请输入车价")
        val operating = c.p("operationType") != "NON_OPERATING"
        val typeFactor = when (c.p("vehicleType")) { "牵引车" -> 1.2; "自卸车" -> 1.1; else -> 1.0 }
        val chosen = (c.json["insuranceLevelList"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>().associateBy { it.s("insuranceType") }
        // type, name, description, levels (amount level to base fee), default level
        val kinds = listOf(
            listOf("COMPULSORY", "交强险", "国家强制投保", mapOf<String, Double>(), null),
            listOf("DAMAGE", "车损险", "车辆本身损失", mapOf<String, Double>(), null),
            listOf("THIRD_PARTY", "第三者责任险", "赔偿他人人身与财产损失", mapOf("50万" to 2600.0, "100万" to 3400.0, "150万" to 3900.0, "200万" to 4300.0, "300万" to 5000.0), "100万"),
            listOf("SEAT", "车上人员责任险", "司乘人员伤亡（2 座）", mapOf("1万" to 100.0, "2万" to 200.0, "5万" to 480.0), "1万"))
        var total = 0.0
        val detail = kinds.map { k ->
            val pick = chosen[k[0]]
            @Suppress("UNCHECKED_CAST") val levels = k[3] as Map<String, Double>
            val level = pick?.s("amountLevel")?.takeIf { it in levels } ?: k[4] as String?
            val fee = round2(when (k[0]) {
                "COMPULSORY" -> if (operating) 4000.0 else 2000.0
                "DAMAGE" -> 800 + price * (if (operating) 0.018 else 0.012)
                "THIRD_PARTY" -> levels.getValue(level!!) * typeFactor * (if (operating) 1.0 else 0.7)
                else -> levels.getValue(level!!)
            })
            if (chosen.isEmpty() || pick?.get("checked") == true) total += fee
            mapOf("insuranceType" to k[0], "insuranceName" to k[1], "description" to k[2], "amountLevel" to level, "fee" to fee,
                "insuranceLevels" to levels.map { (lv, base) -> mapOf("insuranceType" to k[0], "insuranceName" to k[1], "description" to k[2], "amountLevel" to lv, "baseFee" to base) })
        }
        mapOf("fee" to round2(total), "detailFeeVOList" to detail)
    }
    api("/car/calculator/loan_fee") { c ->
        val price = c.d("price")?.takeIf { it > 0 } ?: throw Fail(400, "请输入车价")
        val ratio = (c.d("downPaymentRatio") ?: 0.3).let { if (it > 1) it / 100 else it }.takeIf { it in 0.0..0.99 } ?: throw Fail(400, "首付比例不正确")
        val n = c.l("installmentCount")?.toInt()?.takeIf { it in 1..60 } ?: throw Fail(400, "分期期数不正确")
        val rate = 0.06; val r = rate / 12
        val loan = price * (1 - ratio)
        val monthly = loan * r * (1 + r).pow(n) / ((1 + r).pow(n) - 1)
        var left = loan
        val plans = (1..n).map { m ->
            val interest = left * r; left -= monthly - interest
            mapOf("month" to m, "payment" to round2(monthly), "interest" to round2(interest), "principal" to round2(monthly - interest), "remainingPrincipal" to round2(maxOf(left, 0.0)))
        }
        mapOf("downPaymentFee" to round2(price * ratio), "downPaymentRatio" to ratio, "installmentCount" to n, "interestFee" to round2(monthly * n - loan),
            "monthlyInstallmentFee" to round2(monthly), "plans" to plans, "rate" to rate, "totalPayment" to round2(price * ratio + monthly * n))
    }
}
