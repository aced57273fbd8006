// Stand-in server (see StubServer.kt): app config and versions, hot-fix patches and their files, help, weather and
// location, presigned uploads and the files they store, placeholder images and audio, and the H5 pages
// (plain HTML naming the page and query asked for).
package stub

import java.time.LocalDate
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

/** The weather at a seed city. No weather service can be had: a plain stand-in from the latitude and the day of the year. */
internal fun weatherAt(city: Row): Row {
    val lat = city.d("lat")!!
    val day = LocalDate.now().dayOfYear
    val temp = 24 - (lat - 22) * 0.7 + (4 + (lat - 20) * 0.6) * cos(2 * PI * (day - 200) / 365)
    val sky = listOf("晴", "多云", "阴", "小雨", "晴", "多云")[abs(day + city.s("name").hashCode()) % 6]
    return mutableMapOf("province" to city["province"], "city" to city["name"], "lat" to lat, "lon" to city.d("lon"),
        "temp" to temp.roundToInt().toString(), "weather" to if (sky == "小雨" && temp <= 0) "小雪" else sky)
}

internal fun StubServer.systemRoutes() {
    fun sign(path: String, expires: String) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")); doFinal("$path|$expires".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    api("/system/app/config/list") { db.home["config"] }
    api("/system/app/Version/list") { db.version }
    api("/system/app/patch/get") { c ->
        db.home["patches"].rows().firstOrNull { it["version"] == c.p("version") }?.let { it + ("fileSize" to patchApk(it.s("patchCode")!!).size) }
    }
    prefix("/patch/") { c ->
        val code = db.home["patches"].rows().map { it.s("patchCode")!! }.firstOrNull { c.path == "/patch/$it.apk" } ?: throw Fail(404, "补丁不存在")
        Raw("application/vnd.android.package-archive", patchApk(code))
    }
    api("/system/aiAgent/getGuideMessage") { db.home["guideMessages"] }
    // chosen here (the code gives no path yet): the help-center catalogue, and weather and location by lon/lat
    api("/system/help/list") { db.home["help"] }
    api("/system/weather/location") { c ->
        val lat = c.d("lat") ?: throw Fail(400, "缺少纬度"); val lon = c.d("lon") ?: throw Fail(400, "缺少经度")
        weatherAt(db.cities.minByOrNull { (it.d("lat")!! - lat).let { d -> d * d } + (it.d("lon")!! - lon).let { d -> d * d } }!!)
            .apply { put("lat", lat); put("lon", lon) }
    }

    api("/infra/file/presigned-url") { c ->
        c.user()
        val path = c.p("path")?.takeIf { it.matches(Regex("[\\w.-]+(/[\\w.-]+)*")) && ".." !in it } ?: throw Fail(400, "文件路径不正确")
        val expires = (System.currentTimeMillis() + (c.l("expireMinutes") ?: 15).coerceIn(1, 1440) * 60_000).toString()
        mapOf("uploadUrl" to "${baseUrl}upload/$path?expires=$expires&signature=${sign(path, expires)}", "url" to "${baseUrl}files/$path",
            "configId" to 1, "path" to path)
    }
    prefix("/upload/") { c ->
        val path = c.path.removePrefix("/upload/")
        val expires = c.query["expires"].orEmpty()
        when {
            c.method != "PUT" -> throw Fail(405, "请用 PUT 上传")
            c.query["signature"] != sign(path, expires) -> throw Fail(403, "签名不正确")
            (expires.toLongOrNull() ?: 0) < System.currentTimeMillis() -> throw Fail(403, "上传地址已过期")
        }
        db.files[path] = (c.headers["Content-Type"] ?: "application/octet-stream") to c.body
        Raw("text/plain", ByteArray(0))
    }
    prefix("/files/") { c -> db.files[c.path.removePrefix("/files/")]?.let { Raw(it.first, it.second) } ?: throw Fail(404, "文件不存在") }
    prefix("/images/") { c -> Raw("image/png", png(c.path)) }
    prefix("/audio/") { Raw("audio/mpeg", silentMp3(1.5)) }
}

/** A patch package: no patch tool here, so a zip whose one entry names its patch code. */
private fun patchApk(code: String) = java.io.ByteArrayOutputStream().also { out ->
    java.util.zip.ZipOutputStream(out).use { it.putNextEntry(java.util.zip.ZipEntry("assets/patch_code.txt")); it.write(code.toByteArray()) }
}.toByteArray()

private fun esc(s: String?) = s.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** Any other GET: an image path gets a placeholder PNG, anything else a plain H5 page naming the page and query. */
internal fun StubServer.htmlPage(c: Call): Raw {
    if (Regex("\\.(png|jpe?g|gif|webp)$", RegexOption.IGNORE_CASE).containsMatchIn(c.path)) return Raw("image/png", png(c.path))
    val config = db.home["config"].rows().first()
    val (title, body) = when (c.path) {
        "/agreement.html" -> "用户协议" to config.s("userAgreement")
        "/privacy.html" -> "隐私政策" to config.s("privacyPolicy")
        "/share.html" -> "分享" to (db.links[c.query["imgUrl"]]?.let { "<img src=\"${esc(it)}\" alt=\"分享图片\">" } ?: "<p>链接已失效</p>")
        else -> (c.query["router"]?.let { "H5 页面：$it" } ?: "页面：${c.path}") to null
    }
    val user = userOf(c.query["accessToken"])?.let { "<p>用户：${esc(it.s("nickname"))}</p>" }.orEmpty()
    val query = c.query.entries.joinToString("") { (k, v) -> "<li>${esc(k)} = ${esc(if (k.endsWith("Token")) "***" else v)}</li>" }
    return Raw("text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head><body>" +
        "<h1>${esc(title)}</h1><p>路径：${esc(c.path)}</p><ul>$query</ul>$user${body.orEmpty()}</body></html>").toByteArray())
}
