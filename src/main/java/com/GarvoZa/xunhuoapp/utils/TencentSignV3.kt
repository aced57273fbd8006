/*
 * Builds TC3-HMAC-SHA256 request headers for a JSON POST to "/". It hashes the payload into a
 * canonical request, then wraps that request's hash with the timestamp and a date/service scope
 * into a string to sign. That string is signed with a key derived by chaining HMACs over the date,
 * the service and "tc3_request". The returned map holds the Authorization header plus the content
 * type, host, action, version, timestamp and optional region headers.
 */
package com.GarvoZa.xunhuoapp.utils

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object TencentSignV3 {

    private fun sha256Hex(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Formatting a Byte with %02x gives two lowercase hex digits even for negative bytes,
            // so the 32 digest bytes become 64 characters.
            sb.append("%02x".format(b))
        }
        return sb.toString()
    }

    private fun hmacSha256(key: ByteArray, msg: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(msg.toByteArray(Charsets.UTF_8))
    }

    /**
     * 生成 TC3-HMAC-SHA256 Authorization（腾讯新版 API 签名 v3）
     *
     * @param jsonPayload 即将发送的 JSON 字符串
     * @param secretId SecretId
     * @param secretKey SecretKey
     * @param service 服务名
     * @param host 请求 host
     * @param action 接口 Action
     * @param version 接口版本
     * @param timestampSec 秒级时间戳（TC3 要求）
     * @param region 可选：地域，为空时不添加该请求头
     */
    fun buildHeaders(
        jsonPayload: String,
        secretId: String,
        secretKey: String,
        service: String,
        host: String,
        action: String,
        version: String,
        timestampSec: Long,
        region: String? = null
    ): Map<String, String> {
        val httpMethod = "POST"
        val canonicalUri = "/"
        val canonicalQueryString = ""

        val contentType = "application/json; charset=utf-8"
        // Header names are lowercase and each line ends with a newline. Because canonicalRequest
        // adds another newline, a blank line separates the headers from signedHeaders.
        // signedHeaders must list these same headers in the same order, and the Content-Type sent
        // must match this value.
        val canonicalHeaders = "content-type:$contentType\n" + "host:$host\n"
        val signedHeaders = "content-type;host"

        val hashedRequestPayload = sha256Hex(jsonPayload)
        val canonicalRequest =
            "$httpMethod\n$canonicalUri\n$canonicalQueryString\n$canonicalHeaders\n$signedHeaders\n$hashedRequestPayload"

        // Date takes milliseconds, hence the factor of 1000. Formatting in UTC keeps the scope
        // date consistent with the timestamp whatever the device's time zone.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(timestampSec * 1000L))

        val credentialScope = "$date/$service/tc3_request"
        val stringToSign =
            "TC3-HMAC-SHA256\n$timestampSec\n$credentialScope\n${sha256Hex(canonicalRequest)}"

        // The key is the secret prefixed with "TC3". It is then passed through an HMAC over the
        // date, then the service, then the literal "tc3_request", with each output serving as the
        // next key.
        val secretDate = hmacSha256(("TC3" + secretKey).toByteArray(Charsets.UTF_8), date)
        val secretService = hmacSha256(secretDate, service)
        val secretSigning = hmacSha256(secretService, "tc3_request")
        val signature = hmacSha256(secretSigning, stringToSign).joinToString("") { "%02x".format(it) }

        val authorization =
            "TC3-HMAC-SHA256 Credential=$secretId/$credentialScope, SignedHeaders=$signedHeaders, Signature=$signature"

        return mutableMapOf<String, String>().apply {
            put("Authorization", authorization)
            put("Content-Type", contentType)
            put("Host", host)
            put("X-TC-Action", action)
            put("X-TC-Version", version)
            put("X-TC-Timestamp", timestampSec.toString())
            // A null or blank region leaves the header out.
            if (!region.isNullOrBlank()) put("X-TC-Region", region)
        }
    }
}
