package com.torlanor.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The one-screen rules: breakpoints, guide slots, account keys, user agents and VOD filters. */
class SmallRulesTest {
    @Test fun breakpointsChooseColumnsAndPlayerRows() {
        assertEquals(listOf(2, 3, 4, 4), listOf(599, 600, 900, 300).mapIndexed { i, w -> UiBreakpoints.homeColumns(w, i == 3) })
        assertEquals(listOf(2, 3, 4, 5, 6, 7), listOf(349, 350, 600, 900).map { UiBreakpoints.folderColumns(it, false) } +
            listOf(999, 1000).map { UiBreakpoints.folderColumns(it, true) })
        assertEquals(listOf(2, 1), listOf(639, 640).map(UiBreakpoints::playerRows))
    }

    @Test fun guideSlotsStartNowThenFollowHalfHours() {
        assertEquals(listOf(3_600L, 5_400L, 7_200L, 9_000L), EpgSchedule.slots(3_600))
        assertEquals(listOf(100L, 1_800L), EpgSchedule.slots(100, 2))
        assertEquals(1, EpgSchedule.slots(100, 0).size)
        assertEquals(12, EpgSchedule.slots(100, 40).size)
        val events = listOf(0L to 100L, 100L to 200L)
        assertEquals(listOf(0, 1, -1), listOf(99L, 100L, 200L).map { EpgSchedule.eventIndex(it, events) })
    }

    @Test fun accountKeysSeparateAccountAndServer() {
        assertEquals("demo", LocalAccount.scoped("demo", ""))
        assertEquals(64, LocalAccount.scoped("demo", "1").length)
        assertNotEquals(LocalAccount.scoped("ab", "c"), LocalAccount.scoped("a", "bc"))
    }

    @Test fun userAgentsFallBackToLibVlcs() {
        assertEquals("Mozilla/5.0", NetworkIdentity.effective("  Mozilla/5.0 "))
        listOf(null, "   ", "a\tb", "é", "x".repeat(513)).forEach { assertEquals(NetworkIdentity.DEFAULT, NetworkIdentity.effective(it)) }
    }

    @Test fun vodFiltersCompareWithoutAccentsOrCase() {
        assertEquals("ete a paris", VodFilters.normalize("Été à Paris"))
        assertEquals("1999", VodFilters.releaseYear("", "sorti le 12/05/1999"))
        assertEquals("", VodFilters.releaseYear("20199", "1750"))
        assertTrue(VodFilters.matches("L'Été meurtrier", "Isabelle Adjani", "1983", "ete", "ADJANI", "1983"))
        assertFalse(VodFilters.matches("L'Été meurtrier", "", "1983", "", "adjani", ""))
        assertFalse(VodFilters.matches("L'Été meurtrier", "Isabelle Adjani", "1983", "", "", "1984"))
    }
}
