/*
 * Calls TencentSignV3.buildHeaders with one fixed payload, credentials, service, action and
 * timestamp, changing only the region, and checks the returned header map: the whole Authorization
 * value and three other headers, then that a blank region leaves X-TC-Region out.
 */
package com.GarvoZa.xunhuoapp.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The TC3-HMAC-SHA256 signature that speech recognition sends, against a signature worked out apart from the app. */
class TencentSignV3Test {
    private val payload = """{"EngSerViceType":"16k_zh","VoiceFormat":"wav"}"""

    private fun sign(region: String?) = TencentSignV3.buildHeaders(
        jsonPayload = payload, secretId = "AKIDEXAMPLE", secretKey = "secretEXAMPLE",
        service = "asr", host = "asr.tencentcloudapi.com", action = "SentenceRecognition",
        version = "2019-06-14", timestampSec = 1_700_000_000L, region = region,
    )

    @Test
    fun signsWithTheUtcDateOfTheTimestamp() {
        // 1_700_000_000 s is 22:13:20 UTC, so the date in the credential scope is the UTC day,
        // which is a day earlier than the date at UTC+8 at that moment.
        val h = sign(region = "ap-shanghai")
        assertEquals(
            "TC3-HMAC-SHA256 Credential=AKIDEXAMPLE/2023-11-14/asr/tc3_request, SignedHeaders=content-type;host, " +
                "Signature=3b8f47398294e388ce28195e150a5d8f6b8271fc6890a663ce73198784016335",
            h["Authorization"],
        )
        assertEquals("application/json; charset=utf-8", h["Content-Type"])
        assertEquals("1700000000", h["X-TC-Timestamp"])
        assertEquals("ap-shanghai", h["X-TC-Region"])
    }

    @Test
    fun blankRegionLeavesTheHeaderOut() {
        // A region of only a space counts as blank.
        assertFalse(sign(region = " ").containsKey("X-TC-Region"))
    }
}
