/*
 * Checks two display helpers: a distance in metres turned into short text, and a sex code turned
 * into text.
 */
package com.obnoria.house.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigDecimal

class TextRulesTest {

    @Test
    fun distanceShowsMetresUnderAKilometreAndKilometresFromThere() {
        assertEquals("0m", MapUtils.distance(null))
        assertEquals("357m", MapUtils.distance(BigDecimal("356.2")))
        // Both cases expect rounding up, not to the nearest: 356.2 gives 357m, 999.5 reaches 1000m
        // and so 1.00km, and 1234.5 (1.2345km) gives 1.24km.
        assertEquals("1.00km", MapUtils.distance(BigDecimal("999.5")))
        assertEquals("1.24km", MapUtils.distance(BigDecimal("1234.5")))
    }

    @Test
    fun sexCodeReadsAsText() {
        assertEquals("男", UserUtils.toSex("1"))
        assertEquals("女", UserUtils.toSex("0"))
        assertEquals("", UserUtils.toSex(null))
    }
}
