/*
 * Pins fixed results of K's lookups and formatters, so any change to the tables shows up as a
 * failure. Most cases sit at a boundary, with the numbers just before and just after a change.
 */
package com.mivovo.stairlights.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KTablesTest {
    @Test fun modesForFallsBackAndNumbersByPosition() {
        // A mode that is not listed is expected to give the same list as mode 1.
        assertEquals(K.modesFor(1), K.modesFor(9))
        // Codes 7 to 10 carry labels numbered 1 to 4 by position, not by code.
        assertEquals(listOf(7 to "1 Step by Step", 8 to "2 Hue Step", 9 to "3 Group Burst", 10 to "4 Color Burst"), K.modesFor(2))
        assertEquals(13 to "7 Follow Me", K.modesFor(1).last())
    }

    @Test fun visibleFollowsTheMode() {
        val cal = K.visible(7)
        assertTrue(cal["cal"]!!); assertFalse(cal["pl"]!!); assertFalse(cal["sp"]!!); assertTrue(cal["fd"]!!)
        for (m in listOf(12, 15)) K.visible(m).let {
            assertFalse(it["col"]!!); assertFalse(it["st"]!!); assertFalse(it["pl"]!!); assertTrue(it["sc"]!!)
        }
        K.visible(14).let { assertTrue(it["sf"]!!); assertTrue(it["gp"]!!); assertFalse(it["sp"]!!); assertTrue(it["st"]!!) }
        K.visible(1).let { assertFalse(it["sc"]!!); assertFalse(it["cal"]!!); assertTrue(it["sp"]!!); assertTrue(it["pl"]!!) }
    }

    @Test fun effectSlots() {
        // Slots run from 1 to 138 with no gaps, and only the first ten labels carry their number.
        assertEquals((1..138).toList(), K.EFFECTS.map { it.first })
        assertEquals("1 Rainbow Flow", K.EFFECTS[0].second)
        assertEquals("10 Aurora", K.EFFECTS[9].second)
        assertEquals(11 to "Scroll Rainbow", K.EFFECTS[10])
        assertEquals(28 to "Wave Party", K.EFFECTS[27])
        assertEquals(138 to "Solid Stripe", K.EFFECTS.last())
    }

    @Test fun weatherBounds() {
        assertEquals(listOf("Clear", "Cloudy", "Fog", "Fog", "Drizzle", "Snow", "Storm"),
            listOf(0, 3, 4, 48, 49, 86, 87).map(K::wxWord))
        assertEquals(listOf("\u2600\ufe0f", "\u26c5", "\ud83c\udf2b\ufe0f", "\ud83c\udf2b\ufe0f", "\ud83c\udf27\ufe0f", "\u2744\ufe0f", "\u26c8\ufe0f"),
            listOf(0, 3, 4, 48, 49, 86, 87).map(K::wxIcon))
        // 350 and 360 both read N, so the scale wraps at north.
        assertEquals(listOf("N", "N", "NE", "N"), listOf(350, 360, 45, 0).map(K::windDir))
    }

    @Test fun formats() {
        // 25 and 26 are expected as words, and 24 as seconds.
        assertEquals(listOf("AUTO", "AUTO+EXIT", "24s"), listOf(25, 26, 24).map(K::delay))
        assertEquals("AUTO", K.auto(60, 60)); assertEquals("59", K.auto(59, 60))
        // 90061 = 25 × 3600 + 60 + 1, so the hours run past 24 with no day part.
        assertEquals("25:01:01", K.uptime(90061)); assertEquals("0:00:59", K.uptime(59))
    }
}
