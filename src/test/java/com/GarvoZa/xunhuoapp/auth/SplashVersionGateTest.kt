/*
 * Pins how semverToCode turns version strings into comparable integers: parts are ordered as
 * numbers, a missing trailing part counts like zero, a hyphen suffix is dropped, and null or blank
 * give 0.
 */
package com.GarvoZa.xunhuoapp.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The splash's version comparison: the update gate opens only for a strictly higher remote version. */
class SplashVersionGateTest {
    private val installed = semverToCode("2.3.0.0")

    @Test
    fun comparesMajorMinorPatchAsNumbers() {
        assertTrue(semverToCode("2.3.1") > installed)
        assertTrue(semverToCode("3.0") > installed)
        // This case would fail under text comparison, where "2.10.0" sorts before "2.9.9".
        assertTrue(semverToCode("2.10.0") > semverToCode("2.9.9"))
        assertTrue(semverToCode("2.2.9") < installed)
    }

    @Test
    fun sameVersionOrNoVersionOpensNoGate() {
        assertEquals(installed, semverToCode("2.3.0"))
        assertEquals(installed, semverToCode("2.3.0-beta"))
        assertEquals(0, semverToCode(null))
        assertEquals(0, semverToCode(" "))
    }
}
