package com.GarvoZa.xunhuoapp.home

import com.GarvoZa.xunhuoapp.utils.PriceFormatUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Prices as the market rows and the calculator show them, and the A–Z sections of the brand picker. */
class TruckMarketRulesTest {
    @Test
    fun marketPricesDropWholeDecimalsAndMarkMissingBounds() {
        assertEquals(listOf("12", "12.35", "--", "--"), listOf("12.0", "12.345", "abc", null).map { formatPrice(it) })
    }

    @Test
    fun feesGetThousandsSeparatorsWithoutTrailingZeros() {
        val f = PriceFormatUtils::formatPriceWithThousandsSeparator
        assertEquals(listOf("1,200", "1,234,567.50", "n/a"), listOf("1200", "1234567.5", "n/a").map { f(it, 2, true) })
        assertEquals("1,200.00", f("1200", 2, false))
    }

    @Test
    fun brandsAreFiledUnderTheirPinyinInitialAndTheRestUnderHash() {
        val sections = listOf("解放", "东风", "Volvo", "iveco", "123重汽", "").map { firstLetterUpper(toPinyinUpper(it), it) }
        assertEquals(listOf("J", "D", "V", "I", "#", "#"), sections)
        // a Latin name in lowercase keeps all its letters, uppercased, to sort by
        assertTrue(toPinyinUpper("iveco").startsWith("IVECO"))
    }
}
