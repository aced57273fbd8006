/*
 * STAND-IN SERVER, not the app's: the app's servers can't be had, so this small JDK HttpServer (test
 * code, compiled with the tests and the launcher) answers every endpoint the app calls, in the
 * envelopes it reads, with real state in memory seeded from the JSON files in stubs/server/data ("{host}" in
 * them becomes [StubServer.baseUrl]). The AI model and speech recognition can't be had either: the
 * plain stand-ins in ChatRoutes.kt build their answers from the question and the seed data.
 *
 *   StubServer.shared()   the one server (per class loader): started on first call on 127.0.0.1 with
 *                         a free port, seeded; sets the host setting (system property xunhuo.server,
 *                         read by com.GarvoZa.xunhuoapp.api.ServerHost) so every host of the app points here
 *   baseUrl               "http://127.0.0.1:PORT/"
 *   requests              each request received, in order (path without the "/app" that streams add)
 *   reset()               forgets requests, tokens, codes and every change: back to the seed
 *   smsCode(mobile)       the last SMS code issued for mobile (also printed to the log)
 *   login(mobile)         tokens for a seed user, as a login issues them
 *   expireTokens()        every access token issued so far expires: the app's next call must refresh
 *   publishVersion(name)  a newer app version in the version list (opens the update gate)
 *   TEST_MOBILE, TEST_PASSWORD  the known test user; WECHAT_CODE_NO_PHONE: a WeChat login code whose
 *                         user has no phone (social-login answers hasPhone=false)
 */
package stub

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.concurrent.thread

typealias Row = MutableMap<String, Any?>

data class StubRequest(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String)

data class StubTokens(val userId: Long, val accessToken: String, val refreshToken: String, val expiresTime: Long)

/** A refusal: under /app-api its code and msg go into CommonResult; in the cargo API success=false; elsewhere code is the HTTP status. */
class Fail(val code: Int, msg: String) : Exception(msg)

/** A reply sent as it is: bytes of a content type, or server-sent events (one data line each). */
class Raw(val type: String, val bytes: ByteArray = ByteArray(0), val status: Int = 200, val events: List<String>? = null)

internal val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).disableHtmlEscaping().serializeNulls().create()

class Call(val server: StubServer, val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray) {
    val text = String(body, Charsets.UTF_8)
    @Suppress("UNCHECKED_CAST")
    val json: Map<String, Any?> = if (text.trimStart().startsWith("{")) gson.fromJson(text, Map::class.java) as Map<String, Any?> else emptyMap()
    val form: Map<String, String> = if (headers["Content-Type"].orEmpty().contains("form-urlencoded")) parseForm(text) else emptyMap()
    val token get() = headers["Authorization"]?.takeIf { it.isNotBlank() }

    /** A parameter from the JSON body, the query or the form, first of [names] given; blank counts as absent. */
    fun p(vararg names: String): String? = names.firstNotNullOfOrNull { n -> str(json[n] ?: query[n] ?: form[n])?.takeIf { it.isNotBlank() && it != "null" } }
    fun l(vararg names: String) = p(*names)?.toDoubleOrNull()?.toLong()
    fun d(vararg names: String) = p(*names)?.toDoubleOrNull()
    fun user(): Row = server.userOf(token) ?: throw Fail(401, "账号未登录")
    fun mobile(): String = p("mobile")?.takeIf { it.matches(Regex("1\\d{10}")) } ?: throw Fail(400, "手机号格式不正确")
}

class StubServer private constructor() {
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 64)
    val baseUrl = "http://127.0.0.1:${http.address.port}/"
    private val log = Collections.synchronizedList(mutableListOf<StubRequest>())
    val requests: List<StubRequest> get() = synchronized(log) { log.toList() }
    private val routes = HashMap<String, (Call) -> Any?>()
    private val prefixes = mutableListOf<Pair<String, (Call) -> Any?>>()
    internal val secret = UUID.randomUUID().toString()
    internal var db = Db(this)

    init {
        authRoutes(); chatRoutes(); homeRoutes(); cargoRoutes(); systemRoutes()
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.createContext("/") { handle(it) }
        // started from a daemon thread, so that its dispatcher thread is a daemon too and the JVM can end
        thread(isDaemon = true) { http.start() }.join()
        System.setProperty("xunhuo.server", baseUrl)
        println("[stub] stand-in server on $baseUrl")
    }

    internal fun api(path: String, h: (Call) -> Any?) { routes["/app-api$path"] = h }
    internal fun on(path: String, h: (Call) -> Any?) { routes[path] = h }
    internal fun prefix(path: String, h: (Call) -> Any?) { prefixes += path to h }

    fun reset() = synchronized(this) { db = Db(this); log.clear() }
    fun smsCode(mobile: String): String? = synchronized(this) { db.sms[mobile] }
    fun login(mobile: String = TEST_MOBILE): StubTokens = synchronized(this) {
        val r = db.issue(db.users.first { it["mobile"] == mobile })
        StubTokens(r["userId"] as Long, r["accessToken"] as String, r["refreshToken"] as String, r["expiresTime"] as Long)
    }
    fun expireTokens() = synchronized(this) { db.access.values.forEach { it.expires = 0 } }
    fun publishVersion(versionName: String) = synchronized(this) {
        db.version.putAll(mapOf("versionCode" to versionName, "versionName" to versionName, "status" to 1L,
            "downloadUrl" to "${baseUrl}download/xunhuo-$versionName.apk", "updateLog" to "新版本 $versionName"))
    }

    internal fun userOf(token: String?): Row? = db.access[token]?.takeIf { it.expires > System.currentTimeMillis() }
        ?.let { t -> db.users.firstOrNull { it.l("id") == t.userId } }

    private fun handle(ex: HttpExchange) {
        try {
            val raw = ex.requestURI.rawPath
            val path = URLDecoder.decode(if (raw.startsWith("/app/app-api/")) raw.removePrefix("/app") else raw, "UTF-8")
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            ex.requestHeaders.forEach { (k, v) -> headers[k] = v.joinToString(",") }
            val c = Call(this, ex.requestMethod, path, parseForm(ex.requestURI.rawQuery.orEmpty()), headers, ex.requestBody.readBytes())
            val textual = Regex("json|text|form|xml").containsMatchIn(headers["Content-Type"] ?: "text")
            log += StubRequest(c.method, path, c.query, headers, if (textual) c.text else "(${c.body.size} bytes)")
            when (val out = synchronized(this) { dispatch(c) }) {
                is Raw -> if (out.events == null) send(ex, out.status, out.type, out.bytes) else {
                    ex.responseHeaders["Content-Type"] = "text/event-stream; charset=utf-8"
                    ex.sendResponseHeaders(200, 0)
                    out.events.forEach { ex.responseBody.write("data: $it\n\n".toByteArray()); ex.responseBody.flush(); Thread.sleep(15) }
                }
                else -> send(ex, 200, "application/json; charset=utf-8", gson.toJson(out).toByteArray())
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            runCatching { send(ex, 500, "text/plain", e.toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(c: Call): Any? {
        val api = c.path.startsWith("/app-api/")
        return try {
            // a token is checked on every call that carries one, except the login calls themselves
            if (api && c.token != null && !c.path.startsWith("/app-api/member/auth/")) c.user()
            val h = routes[c.path] ?: prefixes.firstOrNull { c.path.startsWith(it.first) }?.second
                ?: if (api) throw Fail(404, "接口不存在：${c.path}") else { x -> htmlPage(x) }
            val data = h(c)
            if (data is Raw || !api) data else mapOf("code" to 0, "data" to data, "msg" to "")
        } catch (f: Fail) {
            if (!api) println("[stub] ${c.method} ${c.path}: ${f.code} ${f.message}")
            when {
                api -> mapOf("code" to f.code, "data" to null, "msg" to f.message)
                c.path == CARGO_PATH -> mapOf("success" to false, "message" to f.message, "data" to null)
                else -> Raw("text/plain; charset=utf-8", f.message.orEmpty().toByteArray(), f.code)
            }
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders["Content-Type"] = type
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    companion object {
        const val TEST_MOBILE = "13800138000"
        const val TEST_PASSWORD = "xunhuo123"
        const val WECHAT_CODE_NO_PHONE = "wx-nophone"
        private var instance: StubServer? = null
        @JvmStatic @Synchronized
        // a test class with its own Robolectric sandbox (another class loader) starts another server:
        // the host setting, one per JVM, follows the server of the test that runs
        fun shared(): StubServer = (instance ?: StubServer().also { instance = it }).also { System.setProperty("xunhuo.server", it.baseUrl) }
    }
}

/** The in-memory state: the seed files as loaded, then every change the calls make. */
@Suppress("UNCHECKED_CAST")
class Db(private val s: StubServer) {
    private fun seed(name: String): Any {
        val here = File(System.getProperty("user.dir")).absoluteFile
        val dir = generateSequence(here) { it.parentFile }.map { File(it, "stubs/server/data") }.first { it.isDirectory }
        return gson.fromJson(File(dir, name).readText().replace("{host}", s.baseUrl), Any::class.java)
    }
    class Tok(val userId: Long, var expires: Long)
    val users = seed("users.json") as MutableList<Row>
    val cities = seed("cities.json") as List<Row>
    val cargo = (seed("cargo.json") as List<Row>).onEach(::fillCargo)
    val home = seed("home.json") as Row
    val trucks = seed("trucks.json") as Row
    val green = seed("green.json") as Row
    val version = home["version"] as Row
    val access = HashMap<String, Tok>()
    val refresh = HashMap<String, Tok>()
    val sms = HashMap<String, String>()
    val sessions = mutableListOf<Row>()
    val records = mutableListOf<Row>()
    val files = HashMap<String, Pair<String, ByteArray>>()
    val links = HashMap<String, String>()
    val feedback = mutableListOf<Row>()
    val consults = mutableListOf<Row>()
    private val garage = seed("garage.json") as Row
    val tasks = garage["tasks"] as MutableList<Row>
    val vehicles = garage["vehicles"] as MutableList<Row>
    private var seq = 10_000L
    fun nextId() = ++seq

    fun issue(u: Row): Row {
        val now = System.currentTimeMillis()
        val (a, r, exp) = Triple("at-" + UUID.randomUUID(), "rt-" + UUID.randomUUID(), now + 2 * 3600_000)
        access[a] = Tok(u.l("id")!!, exp)
        refresh[r] = Tok(u.l("id")!!, now + 30L * 86400_000)
        return mutableMapOf("userId" to u.l("id"), "accessToken" to a, "refreshToken" to r, "expiresTime" to exp,
            "openid" to u["openid"], "hasPhone" to (u["mobile"] != null))
    }

    private fun fillCargo(c: Row) {
        val id = c.l("id")!!
        val published = System.currentTimeMillis() - c.l("minutes_ago")!! * 60_000
        c["sn"] = "HY%06d".format(id)
        c["price_unit"] = "元/车"
        c["price_per_km"] = String.format(java.util.Locale.ROOT, "%.2f", c.s("price")!!.toDouble() / c.l("distance")!!)
        c["weight_unit"] = "吨"
        c["platform_id"] = "${c["platform"]}-$id"
        c["status"] = "1"
        c["publish_time"] = fmt(published, "yyyy-MM-dd HH:mm:ss")
        c["expire_time"] = fmt(published + 3 * 86400_000, "yyyy-MM-dd HH:mm:ss")
        c["created_at"] = c["publish_time"]; c["updated_at"] = c["publish_time"]
        c["goods"] = "${c["cargo_name"]} ${c["cargo_weight"]}吨"
        c["carinfo"] = "${c["car_length"]}米 ${c["car_model"]}"
        c["sharing_type"] = if (c["transport_type"] == "整车") "整车" else "拼车"
        c["boss_avatar"] = "${s.baseUrl}images/boss-$id.png"
        c["boss_rate"] = "${90 + id % 10}%"; c["boss_stars"] = "${3 + id % 3}"; c["boss_ordercount"] = "${id * 7 % 90 + 5}"
        c["cargo_loadtimeTxt"] = if (id % 2 == 0L) "今天装货" else "明天装货"
        c["mini_share"] = "${s.baseUrl}cargo/share.html?id=$id"
    }
}

internal const val CARGO_PATH = "/friendnews/garvoza/web/index.php"

internal fun str(v: Any?): String? = when (v) {
    null -> null
    is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
    else -> v.toString()
}
internal fun Map<String, Any?>.s(k: String) = str(this[k])
internal fun Map<String, Any?>.l(k: String) = s(k)?.toDoubleOrNull()?.toLong()
internal fun Map<String, Any?>.d(k: String) = s(k)?.toDoubleOrNull()
@Suppress("UNCHECKED_CAST")
internal fun Any?.rows(): MutableList<Row> = this as? MutableList<Row> ?: mutableListOf()

internal fun parseForm(s: String): Map<String, String> = s.split('&').filter { '=' in it }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

internal fun fmt(millis: Long, pattern: String = "yyyy-MM-dd HH:mm:ss"): String = SimpleDateFormat(pattern).format(Date(millis))
internal fun round2(v: Double) = Math.round(v * 100) / 100.0

/** One page of [list] by the request's pageNo/pageSize (1-based). */
internal fun <T> Call.page(list: List<T>, size: Int = 10, no: String = "pageNo", sizeKey: String = "pageSize"): List<T> {
    val n = (l(sizeKey)?.toInt() ?: size).coerceIn(1, 100)
    return list.drop(((l(no)?.toInt() ?: 1) - 1).coerceAtLeast(0) * n).take(n)
}

/** Whether two place names are the same place, with or without their 省/市/区/县 suffix. */
internal fun samePlace(a: String?, b: String?): Boolean {
    val x = a?.trimEnd('省', '市', '区', '县').orEmpty(); val y = b?.trimEnd('省', '市', '区', '县').orEmpty()
    return x.isNotEmpty() && y.isNotEmpty() && (x.startsWith(y) || y.startsWith(x))
}

/** A placeholder PNG: one solid colour chosen by [name], so that different images look different. */
internal fun png(name: String, w: Int = 96, h: Int = 96): ByteArray {
    val hash = name.hashCode()
    val rgb = byteArrayOf((60 + (hash and 0x7f)).toByte(), (60 + (hash shr 8 and 0x7f)).toByte(), (60 + (hash shr 16 and 0x7f)).toByte())
    val pixels = ByteArrayOutputStream()
    DeflaterOutputStream(pixels).use { z -> repeat(h) { z.write(0); repeat(w) { z.write(rgb) } } }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    fun chunk(type: String, body: ByteArray) {
        val typed = type.toByteArray() + body
        data.writeInt(body.size); data.write(typed); data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    val header = ByteArrayOutputStream().also { DataOutputStream(it).run { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) } }
    chunk("IHDR", header.toByteArray()); chunk("IDAT", pixels.toByteArray()); chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/** [seconds] of silence as real MP3 frames (MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono; 104 bytes, 1152 samples each). */
internal fun silentMp3(seconds: Double): ByteArray {
    val frames = (seconds * 44100 / 1152).toInt().coerceAtLeast(1)
    val frame = ByteArray(104).also { it[0] = -1; it[1] = -5; it[2] = 0x10; it[3] = -60 }
    return ByteArray(frames * 104).also { out -> repeat(frames) { frame.copyInto(out, it * 104) } }
}
