package com.GarvoZa.xunhuoapp.integrations.h5

import org.junit.Assert.assertEquals
import org.junit.Test

/** The address the in-app WebView opens: absolute, with the login tokens in its query, once. */
class H5PageUrlTest {
    @Test
    fun relativePagesOpenUnderTheH5RootWithTheTokens() {
        assertEquals("${H5_BASE_URL}index.html?accessToken=a1&refreshToken=r1", h5PageUrl("index.html", "a1", "r1"))
        assertEquals("${H5_BASE_URL}pages/x?id=3&accessToken=a1&refreshToken=", h5PageUrl("/pages/x?id=3", "a1", null))
    }

    @Test
    fun anAddressThatCarriesTheTokensIsKept() {
        // As the profile page builds it: the router's own query follows the tokens.
        val built = "https://mall.example:9997/?accessToken=a1&refreshToken=r1&router=/pages/order/index?type=1"
        assertEquals(built, h5PageUrl(built, "a2", "r2"))
    }
}
