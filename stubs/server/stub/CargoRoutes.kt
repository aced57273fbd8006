// Stand-in server (see StubServer.kt): the cargo API, GET and form POST /friendnews/garvoza/web/index.php?r=...
// Lists are filtered by CargoSearch[...], sorted by "sort" (a leading "-" means descending) and paged by "page", 20 a page.
package stub

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

private const val PAGE = 20
private val PLATE = Regex("[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-HJ-NP-Z][A-HJ-NP-Z0-9]{5,6}")
private val ROUTE_KEYS = listOf("from_province", "from_city", "from_district", "to_province", "to_city", "to_district")

/** "2000-5000", "5000-", "40以上": whether [v] lies in any of the comma-separated ranges (no ranges: any value). */
private fun inRanges(v: Double?, ranges: List<String>) = ranges.isEmpty() || v != null && ranges.any { r ->
    val lo = r.substringBefore('-').substringBefore("以上").toDoubleOrNull() ?: 0.0
    val hi = if ('-' in r) r.substringAfter('-').toDoubleOrNull() ?: Double.MAX_VALUE else if ("以上" in r) Double.MAX_VALUE else lo
    v in lo..hi
}

private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val rad = Math.PI / 180
    val h = sin((lat2 - lat1) * rad / 2).pow(2) + cos(lat1 * rad) * cos(lat2 * rad) * sin((lon2 - lon1) * rad / 2).pow(2)
    return 12742 * asin(sqrt(h))
}

internal fun StubServer.cargoRoutes() {
    fun csv(v: String?) = v?.split(',')?.map { it.replace("米", "").replace("m", "").trim() }?.filter { it.isNotEmpty() && it != "不限" }.orEmpty()
    fun place(want: String?, have: String?) = want.isNullOrBlank() || want in setOf("全国", "全省", "全市", "不限") || samePlace(want, have)
    fun routeMatches(r: Map<String, Any?>, c: Row) = ROUTE_KEYS.all { place(r.s(it), c.s(it)) }

    fun search(call: Call, list: List<Row>): List<Row> {
        fun q(k: String) = call.p("CargoSearch[$k]")
        val kw = q("keywords")
        return list.filter { c ->
            routeMatches(ROUTE_KEYS.associateWith { q(it) }, c) &&
                listOf("goods_type" to "cargo_type", "transport_type" to "transport_type", "car_length" to "car_length", "car_model" to "car_model", "platform" to "platform")
                    .all { (k, f) -> csv(q(k)).let { it.isEmpty() || c.s(f) in it } } &&
                inRanges(c.d("cargo_weight"), csv(q("weight_range"))) && inRanges(c.d("price"), csv(q("price_range"))) &&
                inRanges(c.d("distance"), csv(q("distance_range"))) &&
                (kw == null || listOf("from_city", "from_district", "from_detail", "to_city", "to_district", "to_detail", "goods", "cargo_type").any { c.s(it)!!.contains(kw) })
        }
    }
    fun sortPage(call: Call, list: List<Row>): Map<String, Any?> {
        val sort = call.p("sort") ?: "-id"
        val at = call.p("CargoSearch[location]")?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 }
        val key: (Row) -> Double = when (sort.removePrefix("-")) {
            "price" -> { c -> c.d("price")!! }
            // from where the driver is to the pickup city when the request gives a location, else the haul itself
            "distance" -> { c -> at?.let { db.cities.firstOrNull { samePlace(it.s("name"), c.s("from_city")) }?.let { city -> km(it[0], it[1], city.d("lat")!!, city.d("lon")!!) } } ?: c.d("distance")!! }
            else -> { c -> c.d("id")!! }
        }
        val sorted = if (sort.startsWith("-")) list.sortedByDescending(key) else list.sortedBy(key)
        val page = (call.l("page")?.toInt() ?: 1).coerceAtLeast(1)
        return mapOf("success" to true, "data" to mapOf("totalCount" to list.size, "items" to sorted.drop((page - 1) * PAGE).take(PAGE).map { it - "minutes_ago" }))
    }
    fun items(list: List<Row>) = mapOf("success" to true, "data" to mapOf("totalCount" to list.size, "items" to list.map { it - "userid" }))
    fun model(m: Map<String, Any?>) = mapOf("success" to true, "data" to mapOf("model" to (m - "userid" - "minutes_ago")), "message" to "")
    fun done(text: String) = mapOf("success" to true, "data" to text)

    on(CARGO_PATH) { c ->
        val uid = c.p("userid") ?: "0"
        fun mustLogin() { if (uid == "0") throw Fail(401, "请先登录") }
        val tasks = db.tasks.filter { it["userid"] == uid }
        val cars = db.vehicles.filter { it["userid"] == uid }
        when (c.p("r")) {
            "cargo" -> sortPage(c, search(c, db.cargo))
            "cargo/detail" -> model(db.cargo.firstOrNull { it.s("id") == c.p("id") } ?: throw Fail(404, "货源不存在"))
            "cargo/enabled-city" -> mapOf("success" to true, "message" to "", "data" to db.cargo.flatMap { listOf(it.s("from_province"), it.s("to_province")) }.distinct())
            "task/index" -> items(tasks)
            "task/view-result" -> {
                val t = tasks.firstOrNull { it["id"] == c.p("taskid") } ?: throw Fail(404, "订阅不存在")
                sortPage(c, search(c, db.cargo.filter { cargo ->
                    routeMatches(t, cargo) && csv(t.s("transport_type")).let { it.isEmpty() || cargo.s("transport_type") in it } &&
                        csv(t.s("car_length")).let { it.isEmpty() || cargo.s("car_length") in it } &&
                        csv(t.s("car_model")).let { it.isEmpty() || cargo.s("car_model") in it } &&
                        (t.d("price")?.let { cargo.d("price")!! >= it } ?: true) && (t.d("price_per_km")?.let { cargo.d("price_per_km")!! >= it } ?: true)
                }))
            }
            "task/new" -> {
                mustLogin()
                if (c.p("from_province") == null && c.p("to_province") == null) throw Fail(400, "请选择出发地或目的地")
                val t = c.p("taskid")?.let { id -> tasks.firstOrNull { it["id"] == id } ?: throw Fail(404, "订阅不存在") }
                    ?: mutableMapOf<String, Any?>("id" to db.nextId().toString(), "userid" to uid).also { db.tasks += it }
                (ROUTE_KEYS + listOf("transport_type", "car_length", "car_model", "notification_type", "price", "price_per_km")).forEach { t[it] = c.p(it).orEmpty() }
                model(t)
            }
            "task/delete" -> done(if (db.tasks.removeIf { it["userid"] == uid && it["id"] == c.p("taskid") }) "delete done" else throw Fail(404, "订阅不存在"))
            "car/my" -> items(cars)
            "car/new" -> {
                mustLogin()
                val plate = c.p("license_plate")?.uppercase()?.takeIf { PLATE.matches(it) } ?: throw Fail(400, "车牌号格式不正确")
                val v = c.p("carid")?.let { id -> cars.firstOrNull { it["id"] == id } ?: throw Fail(404, "车辆不存在") }
                if (cars.any { it["license_plate"] == plate && it !== v }) throw Fail(400, "该车牌已添加")
                val row = v ?: mutableMapOf<String, Any?>("id" to db.nextId().toString(), "userid" to uid, "createTime" to System.currentTimeMillis(),
                    "is_available" to if (cars.isEmpty()) "1" else "0").also { db.vehicles += it }
                row["license_plate"] = plate
                listOf("car_name", "car_model", "car_length", "car_axle", "load_capacity", "car_vol").forEach { row[it] = c.p(it).orEmpty() }
                model(row)
            }
            "car/delete" -> done(if (db.vehicles.removeIf { it["userid"] == uid && it["id"] == c.p("id") }) "delete_done" else throw Fail(404, "车辆不存在"))
            "car/active" -> {
                val v = cars.firstOrNull { it["id"] == c.p("id") } ?: throw Fail(404, "车辆不存在")
                val on = c.p("enable") == "1"
                // one vehicle in use at a time
                if (on) cars.forEach { it["is_available"] = "0" }
                v["is_available"] = if (on) "1" else "0"
                done("active_done")
            }
            else -> throw Fail(404, "未知的接口 r=${c.p("r")}")
        }
    }
}
