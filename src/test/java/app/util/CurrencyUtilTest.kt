package app.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurrencyUtilTest {

    @Test
    fun pricesShowInTheirCurrencyWithItsDigits() {
        assertEquals("¥12.50", CurrencyUtil.formatCurrency(12.5f, "CNY"))
        assertEquals("$12.50", CurrencyUtil.formatCurrency(12.5f, null))
        assertEquals("1,200", CurrencyUtil.formatCurrency(1200f, "JPY").filter { it.isDigit() || it == ',' })
    }
}
