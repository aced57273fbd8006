/*
 * Table tests for PhoneValidator. isValidChinaMobile accepts 11-digit numbers written with a +86,
 * 0086 or 86 prefix and spaces or hyphens. normalize strips these down to the bare 11 digits.
 * Wrong lengths, the segments listed, a leading 2 and letters are rejected.
 */
package com.GarvoZa.xunhuoapp.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The phone check that enables "获取验证码" and the number the code is sent to. */
class PhoneValidatorTest {
    @Test
    fun acceptsMainlandNumbersWithCountryCodeAndSeparators() {
        listOf("13812345678", "+86 138-1234-5678", "0086 19912345678", "8615912345678").forEach {
            assertTrue(it, PhoneValidator.isValidChinaMobile(it))
        }
        // "+86 138-1234-5678" loses its prefix and separators and becomes "13812345678".
        assertEquals("13812345678", PhoneValidator.normalize("+86 138-1234-5678"))
        assertEquals("19912345678", PhoneValidator.normalize("0086 19912345678"))
    }

    @Test
    fun rejectsWrongLengthUnknownSegmentsAndLetters() {
        // The 11-digit numbers here fail on their segment, not their length: 120, 140, 194, or a
        // leading 2.
        listOf("", "1381234567", "138123456789", "12012345678", "14012345678", "19412345678", "23812345678", "138abcd5678")
            .forEach { assertFalse(it, PhoneValidator.isValidChinaMobile(it)) }
    }
}
