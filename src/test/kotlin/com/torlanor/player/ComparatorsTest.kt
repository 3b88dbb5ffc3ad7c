/*
 * Checks the sort order that two comparators produce: season keys that sort as numbers first and
 * as text second, and replay events sorted newest first.
 */
package com.torlanor.player

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComparatorsTest {
    @Test fun seasonsSortByNumberThenByText() {
        // Numeric keys sort by value, and "01" comes before "1" because the text comparator breaks
        // the tie. Non-numeric keys follow in alphabetical order.
        assertEquals(listOf("01", "1", "2", "10", "Bonus", "Specials"),
            listOf("Specials", "10", "2", "1", "Bonus", "01").sortedWith(ThenByComparator(EpisodeNumberComparator())))
    }

    @Test fun replaysSortNewestFirst() {
        // An event with no start sorts last, and optLong reads it back as 0.
        val events = listOf(10L, 30L, null, 20L).map { start -> JSONObject().apply { start?.let { put("start", it) } } }
        assertEquals(listOf(30L, 20L, 10L, 0L), events.sortedWith(ReplayStartComparator()).map { it.optLong("start") })
    }
}
