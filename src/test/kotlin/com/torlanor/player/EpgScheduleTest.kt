/*
 * Checks guide slot times and which event holds a given time.
 */
package com.torlanor.player

import org.junit.Assert.assertEquals

import org.junit.Test

class EpgScheduleTest {
    @Test fun guideSlotsStartNowThenFollowHalfHours() {
        // Four slots by default: now, then each following multiple of 1,800 s. Starting at 100,
        // the second slot is 1,800. The count is held between 1 and 12.
        assertEquals(listOf(3_600L, 5_400L, 7_200L, 9_000L), EpgSchedule.slots(3_600))
        assertEquals(listOf(100L, 1_800L), EpgSchedule.slots(100, 2))
        assertEquals(1, EpgSchedule.slots(100, 0).size)
        assertEquals(12, EpgSchedule.slots(100, 40).size)
        val events = listOf(0L to 100L, 100L to 200L)
        // Ends are exclusive: 100 falls in the second event and 200 in none.
        assertEquals(listOf(0, 1, -1), listOf(99L, 100L, 200L).map { EpgSchedule.eventIndex(it, events) })
    }
}
