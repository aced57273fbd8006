// Stand-in server (see StubServer.kt): sign-in, tokens, SMS codes, the user's profile, AI avatars,
// certification, feedback and the profile's counts.
package stub

import kotlin.random.Random

internal fun StubServer.authRoutes() {
    fun byMobile(m: String) = db.users.firstOrNull { it["mobile"] == m }
    fun checkCode(mobile: String, code: String?) {
        if (code == null || db.sms[mobile] != code) throw Fail(400, "验证码不正确")
    }
    fun newUser(mobile: String?, openid: String?): Row = mutableMapOf<String, Any?>(
        "id" to db.nextId(), "mobile" to mobile, "openid" to openid, "nickname" to (mobile?.let { "用户" + it.takeLast(4) } ?: "微信用户"),
        "gender" to 0L, "point" to 0L, "registerDate" to fmt(System.currentTimeMillis(), "yyyy-MM-dd"), "loginAddress" to "",
        "stats" to mutableMapOf<String, Any?>(), "messages" to mutableListOf<Row>(), "orders" to mutableListOf<Any?>()).also { db.users += it }
    fun bindSocial(u: Row, c: Call) { c.p("socialCode")?.let { u["openid"] = "openid-$it" } }
    fun avatarOf(id: Long?): Row? = db.home["avatars"].rows().firstOrNull { it.l("id") == id }?.let { a ->
        val base = "${baseUrl}images/ai-avatar-${a.l("id")}"
        a + mapOf("avatar" to "$base.png", "smallAvatar" to "$base-s.png", "mediumAvatar" to "$base-m.png",
            "bigAvatar" to "$base-b.png", "auditionUrl" to "${baseUrl}audio/ai-voice-${a.l("id")}.mp3")
    }?.toMutableMap()

    api("/member/auth/send-sms-code") { c ->
        val mobile = c.mobile()
        val code = Random.nextInt(1000, 10000).toString()
        db.sms[mobile] = code
        println("[stub] SMS code for $mobile (scene ${c.p("scene")}): $code")
        true
    }
    api("/member/auth/validate-sms-code") { c -> checkCode(c.mobile(), c.p("code")); true }
    api("/member/auth/sms-login") { c ->
        val mobile = c.mobile()
        checkCode(mobile, c.p("code"))
        db.sms.remove(mobile)
        // the first SMS login of a number registers it
        db.issue((byMobile(mobile) ?: newUser(mobile, null)).also { bindSocial(it, c) })
    }
    api("/member/auth/login") { c ->
        val u = byMobile(c.mobile())
        if (u == null || u["password"] == null || u["password"] != c.p("password")) throw Fail(400, "账号或密码不正确")
        db.issue(u.also { bindSocial(it, c) })
    }
    // WeChat: the stand-in takes openid-<code> as the account's openid; an unknown one signs up without a phone
    api("/member/auth/social-login") { c ->
        val openid = "openid-" + (c.p("code") ?: throw Fail(400, "授权码不能为空"))
        db.issue(db.users.firstOrNull { it["openid"] == openid } ?: newUser(null, openid))
    }
    api("/member/auth/social-login-bind-phone") { c ->
        val mobile = c.mobile()
        checkCode(mobile, c.p("code"))
        val me = c.user()
        db.sms.remove(mobile)
        val owner = byMobile(mobile)
        // a number that already has an account takes over the WeChat login
        val u = if (owner != null && owner !== me) owner.also { it["openid"] = me["openid"]; db.users.remove(me) } else me.also { it["mobile"] = mobile }
        db.issue(u)
    }
    api("/member/auth/cancel") { c ->
        val id = c.user().l("id")
        db.users.removeIf { it.l("id") == id }
        db.access.values.removeIf { it.userId == id }; db.refresh.values.removeIf { it.userId == id }
        true
    }
    api("/member/auth/refresh-token") { c ->
        val t = db.refresh[c.p("refreshToken")]?.takeIf { it.expires > System.currentTimeMillis() }
            ?: throw Fail(401, "刷新令牌已失效")
        db.issue(db.users.firstOrNull { it.l("id") == t.userId } ?: throw Fail(401, "账号不存在"))
    }

    api("/member/user/get") { c ->
        val u = c.user()
        mapOf("tid" to u.l("id"), "avatar" to (u.s("avatar") ?: "${baseUrl}images/user-${u.l("id")}.png"), "nickname" to u["nickname"],
            "gender" to u.l("gender"), "mobile" to u["mobile"], "point" to u.l("point"), "registerDate" to u["registerDate"],
            "userLoginExpandId" to "XH${u.l("id")}", "loginAddress" to u["loginAddress"], "certification" to if (u["realName"] != null) 1 else 0)
    }
    api("/member/user/update") { c ->
        val u = c.user()
        c.p("nickname")?.let { if (it.length > 20) throw Fail(400, "昵称最多 20 个字"); u["nickname"] = it }
        c.p("avatar")?.let { u["avatar"] = it }
        c.l("gender")?.let { if (it !in 0..2) throw Fail(400, "性别不正确"); u["gender"] = it }
        true
    }
    api("/member/user/direct/update-mobile") { c ->
        val u = c.user()
        val mobile = c.mobile()
        checkCode(mobile, c.p("code"))
        if (byMobile(mobile)?.let { it !== u } == true) throw Fail(400, "该手机号已绑定其他账号")
        db.sms.remove(mobile)
        u["mobile"] = mobile
        true
    }
    api("/member/user/certification") { c ->
        val u = c.user()
        val name = c.p("realName")?.takeIf { it.matches(Regex("[\\u4e00-\\u9fa5·]{2,20}")) } ?: throw Fail(400, "请填写真实姓名")
        val id = c.p("idCardNum")?.uppercase()
        if (id == null || !idCardValid(id)) throw Fail(400, "身份证号码不正确")
        u["realName"] = name; u["idCardNum"] = id
        true
    }
    api("/member/user/find/certification") { c -> c.user().let { u -> u["realName"]?.let { mapOf("realName" to it, "idCardNum" to u["idCardNum"]) } } }
    // chosen here (the code gives no path yet): the profile's counts and unread messages
    api("/member/user/statistics") { c ->
        val stats = c.user()["stats"] as? Map<*, *> ?: emptyMap<String, Any?>()
        listOf("followCount", "vermicelliCount", "likeAddcollectCount", "dynamicCount", "likeCount", "collectCount").associateWith { stats[it] ?: 0L }
    }
    api("/member/notify/unread-count") { c -> c.user()["messages"].rows().count { it["read"] != true }.toLong() }
    api("/trade/order/get-count") { c ->
        val orders = (c.user()["orders"] as? List<*>).orEmpty()
        listOf("unpaid", "undelivered", "delivered", "afterSale").associate { s -> "${s}Count" to orders.count { it == s } }
    }
    api("/feedback/create") { c ->
        val u = c.user()
        val content = c.p("content") ?: throw Fail(400, "请填写反馈内容")
        val urls = (c.json["attachmentUrlsList"] as? List<*>).orEmpty().map { it.toString() }
        urls.firstOrNull { !it.startsWith(baseUrl + "files/") || db.files[it.removePrefix(baseUrl + "files/")] == null }
            ?.let { throw Fail(400, "附件不存在：$it") }
        db.feedback += mutableMapOf("id" to db.nextId(), "userId" to u.l("id"), "title" to c.p("title"), "categoryType" to c.l("categoryType"),
            "content" to content, "attachments" to urls, "createTime" to fmt(System.currentTimeMillis()))
        true
    }

    api("/image/management/list") { db.home["avatars"].rows().mapNotNull { avatarOf(it.l("id")) } }
    api("/image/management/bing_image_user") { c ->
        val u = c.user()
        if (c.l("userId")?.let { it != u.l("id") } == true) throw Fail(403, "不能为其他用户绑定形象")
        val a = avatarOf(c.l("imageId")) ?: throw Fail(400, "形象不存在")
        u["aiImageId"] = a.l("id")
        "已绑定${a["name"]}"
    }
    api("/image/management/get_ai_image") { c ->
        val a = avatarOf(c.user().l("aiImageId")) ?: avatarOf(db.home["avatars"].rows().first().l("id"))!!
        a.filterKeys { it in setOf("id", "avatar", "bigAvatar", "smallAvatar", "mediumAvatar") }
    }
}

/** Chinese resident ID number: 17 digits and the ISO 7064 check character. */
internal fun idCardValid(id: String): Boolean {
    if (!id.matches(Regex("\\d{17}[\\dX]"))) return false
    val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    return "10X98765432"[(0 until 17).sumOf { (id[it] - '0') * weights[it] } % 11] == id[17]
}
