// Stand-in server (see StubServer.kt): the AI chat, its streams, history, spoken answers and speech
// recognition. The AI model and the speech recognizer can't be had: [answer] is a PLAIN STAND-IN that
// builds its reply from the question's words and the seed data (cargo, truck prices, green channel,
// weather), and the recognizer returns the audio's text only when the "audio" is UTF-8 text (an empty result for other audio).
package stub

import java.util.Base64
import java.util.UUID

/** What the stand-in answers: the parts of one streamed reply. */
internal class Answer(val knowledge: String, val reasoning: String, val content: String, val follow: List<String>,
                      val images: List<String>, val script: String?)

internal fun StubServer.chatRoutes() {
    fun chunk(type: String, text: String, sid: String, id: Long?) =
        gson.toJson(mapOf("messageContent" to text, "messageType" to type, "sessionId" to sid, "id" to id))
    fun save(u: Row, sid: String, q: String, img: String, a: Answer): Row {
        val now = System.currentTimeMillis()
        val session = db.sessions.firstOrNull { it["sessionId"] == sid && it["userId"] == u.l("id") }
            ?: mutableMapOf<String, Any?>("sessionId" to sid, "userId" to u.l("id"), "title" to q.take(20)).also { db.sessions += it }
        session["content"] = q; session["updated"] = now
        session["createTime"] = fmt(now); session["createTimeStr"] = fmt(now, "MM-dd HH:mm")
        return mutableMapOf<String, Any?>("id" to db.nextId(), "sessionId" to sid, "userId" to u.l("id"), "question" to q,
            "questionImgUrl" to img.ifEmpty { null }, "answer" to a.content, "thinkContent" to a.reasoning, "script" to a.script,
            "searchResultImgUrl" to a.images.joinToString(",").ifEmpty { null }, "chatSatisfaction" to null, "createTime" to fmt(now)).also { db.records += it }
    }

    api("/chat/v1/se_completes") { c ->
        val u = c.user()
        val q = c.p("content", "question") ?: throw Fail(400, "请输入问题")
        val sid = c.p("sessionId") ?: UUID.randomUUID().toString()
        val img = c.p("fileUrl", "questionImgUrl").orEmpty()
        val a = answer(q, img)
        val id = save(u, sid, q, img, a).l("id")
        val events = mutableListOf<String>()
        if (a.knowledge.isNotEmpty()) events += chunk("knowledge", a.knowledge, sid, id)
        a.reasoning.chunked(12).forEach { events += chunk("reasoning", it, sid, id) }
        a.content.chunked(10).forEach { events += chunk("content", it, sid, id) }
        if (a.images.isNotEmpty()) events += chunk("img", a.images.joinToString(","), sid, id)
        events += chunk("associateQuestion", a.follow.joinToString("\n"), sid, id)
        Raw("text/event-stream", events = events)
    }
    // the voice assistant: a page to open answers as plain JSON {flag, script}; anything else is spoken
    api("/chat/v1/se_completes_video_scheduling") { c ->
        val u = c.user()
        val q = c.p("content") ?: throw Fail(400, "请输入问题")
        val sid = c.p("sessionId") ?: UUID.randomUUID().toString()
        val a = answer(q, "")
        save(u, sid, q, "", a)
        if (a.script != null || c.headers["Accept"].orEmpty().contains("event-stream").not()) mapOf("flag" to (a.script != null), "script" to a.script)
        else Raw("text/event-stream", events = speech(a.content).asList().chunked(20 * 104).map {
            gson.toJson(mapOf("audioContent" to Base64.getEncoder().encodeToString(it.toByteArray()), "messageType" to "audio", "sessionId" to sid))
        })
    }
    api("/chat/v1/textToVideo_se") { c ->
        c.user()
        val text = c.p("content") ?: throw Fail(400, "朗读内容不能为空")
        Raw("text/event-stream", events = speech(text).asList().chunked(10 * 104).map { part -> part.joinToString("") { "%02x".format(it) } })
    }
    api("/chat/v1/textToVideo") { c ->
        c.user()
        val path = "tts/${db.nextId()}.mp3"
        db.files[path] = "audio/mpeg" to speech(c.p("content") ?: throw Fail(400, "朗读内容不能为空"))
        "${baseUrl}files/$path"
    }
    api("/chat/v1/chat_session_list") { c ->
        val uid = c.user().l("id")
        val kw = c.p("searchContent", "title")
        val list = db.sessions.filter { s ->
            s["userId"] == uid && (kw == null || s.s("title")!!.contains(kw) || db.records.any { it["sessionId"] == s["sessionId"] && it.s("question")!!.contains(kw) })
        }.sortedByDescending { it.l("updated") }
        mapOf("list" to c.page(list).map { it.filterKeys { k -> k in setOf("sessionId", "title", "content", "createTime", "createTimeStr") } }, "total" to list.size)
    }
    api("/chat/v1/chat_record_list") { c ->
        val uid = c.user().l("id")
        val list = db.records.filter { it["userId"] == uid && it["sessionId"] == c.p("sessionId") }.sortedByDescending { it.l("id") }
        mapOf("list" to c.page(list).map { it - "userId" }, "total" to list.size)
    }
    api("/chat/v1/chat_satisfaction") { c ->
        val uid = c.user().l("id")
        val r = db.records.firstOrNull { it.l("id") == c.l("id") && it["userId"] == uid } ?: throw Fail(400, "记录不存在")
        r["chatSatisfaction"] = c.json["chatSatisfaction"] as? Boolean
        true
    }
    api("/chat/v1/short_link_share") { c ->
        c.user()
        val url = c.p("imgUrl") ?: throw Fail(400, "图片地址不能为空")
        db.links.entries.firstOrNull { it.value == url }?.key ?: java.lang.Long.toString(db.nextId() * 7919, 36).also { db.links[it] = url }
    }
    api("/chat/v1/check_img") { c ->
        c.user()
        val bytes = c.p("fileUrl")?.let { db.files[it.substringAfter(baseUrl + "files/")]?.second } ?: throw Fail(400, "图片不存在")
        val head = String(bytes.take(12).toByteArray(), Charsets.ISO_8859_1)
        val image = head.startsWith("\u0089PNG\r\n\u001a\n") || head.startsWith("\u00ff\u00d8\u00ff") || head.startsWith("GIF87a") ||
            head.startsWith("GIF89a") || head.startsWith("RIFF") && head.substring(8) == "WEBP"
        when {
            !image -> "不是有效的图片"
            bytes.size > 10 shl 20 -> "图片超过 10MB"
            else -> null
        }
    }
    api("/chat/v1/get_guidance_text") { c ->
        val city = c.p("city", "province")
        val weather = c.p("weather"); val temp = c.p("temperature")
        if (city == null) return@api (db.home["guideMessages"] as List<*>).map { it.toString() }
        val from = db.cargo.filter { samePlace(it.s("from_city"), city) || samePlace(it.s("from_province"), city) }
        val top = from.groupingBy { it.s("to_city") }.eachCount().maxByOrNull { it.value }?.key
        listOfNotNull(
            weather?.let { "${city}今天$it${temp?.let { t -> "，$t" }.orEmpty()}，${advice(it, temp?.filter { ch -> ch.isDigit() || ch == '-' }?.toIntOrNull())}" },
            "${city}出发的货源有 ${from.size} 条，问我“找${city}的货源”",
            top?.let { "从${city}去${it}的货最多，看看这条线" })
    }
    on("/") { c ->
        if (c.method != "POST") return@on htmlPage(c)
        // Tencent ASR (POST / with the TC3 headers): no recognizer here, see the top of this file
        val id = UUID.randomUUID().toString()
        // Only the prefix of the Authorization header and the action name are checked; the
        // signature itself is never verified. Tencent Cloud, by contrast, recomputes the
        // TC3-HMAC-SHA256 signature and rejects a request whose signature does not match.
        if (!c.headers["Authorization"].orEmpty().startsWith("TC3-HMAC-SHA256 Credential=") || c.headers["X-TC-Action"] != "SentenceRecognition")
            return@on mapOf("Response" to mapOf("Error" to mapOf("Code" to "AuthFailure", "Message" to "签名或 Action 不正确"), "RequestId" to id))
        val audio = Base64.getDecoder().decode(c.p("Data").orEmpty())
        val text = String(audio, Charsets.UTF_8).takeIf { t -> audio.isNotEmpty() && '\uFFFD' !in t && t.none { it < ' ' && it != '\n' } }?.trim()
        // AudioDuration here is just the decoded byte count divided by 4. It is not the measured
        // length of the audio, which Tencent's SentenceRecognition reports in milliseconds.
        mapOf("Response" to mapOf("Result" to (text ?: ""), "AudioDuration" to audio.size / 4, "RequestId" to id))
    }
}

/** Spoken [text]: about 0.2 s of (silent) MP3 a character. */
internal fun speech(text: String) = silentMp3((text.length * 0.2).coerceIn(0.5, 30.0))

private fun advice(weather: String, temp: Int?) = when {
    "雪" in weather || temp != null && temp <= 0 -> "路面易结冰，注意防滑防冻"
    "雨" in weather -> "路面湿滑，请减速慢行"
    temp != null && temp >= 35 -> "天气炎热，注意防暑和胎压"
    else -> "适合出车"
}

/** The PLAIN STAND-IN for the AI model: reads the question's places, brands and goods and answers from the seed data. */
internal fun StubServer.answer(q: String, img: String): Answer {
    val places = db.cities.flatMap { listOf(it.s("name")!!, it.s("province")!!) }.distinct()
        .filter { p -> p.trimEnd('省', '市').let { it.length >= 2 && it in q } }.sortedBy { q.indexOf(it.trimEnd('省', '市')) }
    val brands = db.trucks["categories"].rows().filter { it["type"] == "品牌" && it.s("catalogName")!! in q }
    val pages = mapOf("个人中心" to "profile", "资料" to "profile_edit", "历史" to "history", "聊天记录" to "history", "绿通" to "greenChannel",
        "帮助" to "help_center", "隐私" to "privacy", "设置" to "settings", "关于" to "about_us")
    val webPages = mapOf("商城" to "mall", "订单" to "orders", "积分" to "points", "消息" to "messages")
    val open = Regex("打开|进入|跳转|去往?").containsMatchIn(q)
    val follow = mutableListOf<String>()
    places.firstOrNull()?.let { follow += "${it}今天天气怎么样？"; follow += "从${it}出发的货源有哪些？" }
    follow += "${(brands.firstOrNull() ?: db.trucks["categories"].rows().first { it["type"] == "品牌" })["catalogName"]}的车多少钱？"
    follow.removeAll { it.trimEnd('？') == q.trimEnd('？', '?') }
    val intent: String; val knowledge: String; val content: String; var images = emptyList<String>(); var script: String? = null
    when {
        open && (pages.keys + webPages.keys).any { it in q } -> {
            val key = (pages.keys + webPages.keys).first { it in q }
            script = pages[key]?.let { "xk://nav?route=$it" } ?: "xk://web?url=${webPages[key]}"
            intent = "打开页面「$key」"; knowledge = ""; content = "好的，正在为你打开$key。"
        }
        "天气" in q -> {
            val w = weatherAt(db.cities.firstOrNull { c -> places.any { samePlace(it, c.s("name")) } } ?: db.cities.first())
            intent = "查询天气"; knowledge = "天气：${w["city"]}"
            content = "${w["city"]}今天${w["weather"]}，气温${w["temp"]}℃，${advice(w.s("weather")!!, w.s("temp")!!.toInt())}。"
        }
        "绿通" in q || "绿色通道" in q -> {
            val items = db.green["items"].rows().filter { it.s("name")!! in q || it.s("alias")!!.let { a -> a.isNotEmpty() && a in q } }
            intent = "绿通查询"; knowledge = "绿通目录：${items.size} 条匹配"
            content = if (items.isEmpty()) "没有在鲜活农产品绿通目录里找到你说的品种，可以在“绿通查询”里搜索。"
            else items.joinToString("；") { "${it["name"]}在绿通目录内，可享受免费通行" } + "。装载需达到车辆核定载质量的 80% 以上。"
        }
        brands.isNotEmpty() || Regex("车价|多少钱|报价|价格").containsMatchIn(q) -> {
            val prices = db.trucks["prices"].rows().filter { p -> brands.isEmpty() || brands.any { it.l("id") == p.l("brand") } }.take(3)
            intent = "车价查询"; knowledge = "车价库：${prices.size} 款车型"
            content = prices.joinToString("\n") { "· ${it["productCode"]}：${str(it["minPrice"])}–${str(it["maxPrice"])} 万元" }
            images = prices.map { "${baseUrl}images/truck-${it.l("id")}.png" }
        }
        "货" in q || places.isNotEmpty() -> {
            val to = Regex("[到去至往](.{2,4})").find(q)?.groupValues?.get(1)?.let { t -> places.firstOrNull { samePlace(it, t) } ?: t }
            val from = places.firstOrNull { to == null || !samePlace(it, to) }
            val found = db.cargo.filter { c ->
                (from == null || samePlace(c.s("from_city"), from) || samePlace(c.s("from_province"), from)) &&
                    (to == null || samePlace(c.s("to_city"), to) || samePlace(c.s("to_province"), to))
            }.sortedByDescending { it.l("id") }
            intent = "找货源${from?.let { "，出发地$it" }.orEmpty()}${to?.let { "，目的地$it" }.orEmpty()}"; knowledge = "货源库：${found.size} 条匹配"
            content = if (found.isEmpty()) "暂时没有符合条件的货源，可以订阅这条路线，有新货会通知你。"
            else "为你找到 ${found.size} 条货源：\n" + found.take(3).joinToString("\n") {
                "· ${it["from_city"]}→${it["to_city"]}，${it["goods"]}，${it["price"]}元，需${it["carinfo"]}"
            }
        }
        else -> {
            intent = "其他"; knowledge = ""
            content = "我是寻货助手（本地替身），能帮你找货源、查车价、问天气和绿通。关于「$q」，可以换个说法试试，比如“${follow.lastOrNull() ?: "帮我找货源"}”"
        }
    }
    val seen = if (img.isEmpty()) "" else "，附图 ${img.split(',').size} 张"
    return Answer(knowledge, "问题：$q。识别到意图：$intent${places.takeIf { it.isNotEmpty() }?.let { "，地点：" + it.joinToString("、") }.orEmpty()}$seen。",
        content, follow, images, script)
}
