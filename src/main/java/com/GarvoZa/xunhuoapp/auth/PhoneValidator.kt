/*
 * Checks mainland mobile numbers in three stages: normalize keeps the digits and strips the
 * country code, the regex checks the segment and length, and looksFake rejects repeated digits.
 */
package com.GarvoZa.xunhuoapp.auth

import kotlin.text.Regex

/**
 * 中国大陆手机号验证工具
 * - 支持带空格/横杠/加号等字符；可传入 0086/86 前缀
 * - 规则：1 开头，第二位按号段验证，总长度 11
 * - 过滤掉全部数字相同的号码
 */
object PhoneValidator {
    // 按常见号段覆盖
    private val CN_MOBILE_REGEX = Regex("^1(3\\d|4[5-9]|5[0-35-9]|6[2567]|7[0-8]|8\\d|9[0-35-9])\\d{8}$")

    // 归一化：仅保留数字；若以 0086/86 开头，去掉国家码
    fun normalize(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return when {
            digits.startsWith("0086") -> digits.removePrefix("0086")
            // The length guard keeps an 11-digit number that begins with 86 intact, while "+86 138
            // 0013 8000" gives 8613800138000, which is 13 digits, and so loses the prefix.
            digits.startsWith("86") && digits.length > 11 -> digits.removePrefix("86")
            else -> digits
        }
    }

    // 全部数字相同视为假号码
    private fun looksFake(n: String): Boolean {
        if (n.all { it == n.firstOrNull() }) return true // 全相同
        return false
    }

    fun isValidChinaMobile(raw: String): Boolean {
        val n = normalize(raw)
        if (n.length != 11) return false
        if (!CN_MOBILE_REGEX.matches(n)) return false
        if (looksFake(n)) return false
        return true
    }
}
