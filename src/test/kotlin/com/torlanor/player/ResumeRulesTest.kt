/*
 * Pins down when a saved position is worth resuming and which index comes next in a queue. It then
 * checks that PlaybackProgressStore keeps one position per account, kind and media id, and drops
 * it near the end, for live media or on finish.
 */
package com.torlanor.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResumeRulesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test fun resumesOnlyPastTheStartAndBeforeTheEndMargin() {
        assertTrue(ResumeRules.eligible(15_000, 60_000))
        // For 60,000 ms, 30,000 ms already falls inside the end margin.
        assertFalse(ResumeRules.eligible(30_000, 60_000))
        assertTrue(ResumeRules.eligible(15_000, 3_600_000))
        // 15,000 ms is the earliest position that can be resumed.
        assertFalse(ResumeRules.eligible(14_999, 3_600_000))
        assertTrue(ResumeRules.eligible(3_455_999, 3_600_000))
        // For an hour, 3,456,000 ms, which is 96 %, is the first position refused.
        assertFalse(ResumeRules.eligible(3_456_000, 3_600_000))
        // At 59,999 ms even 20,000 ms is refused.
        assertFalse(ResumeRules.eligible(20_000, 59_999))
    }

    @Test fun nextIndexStopsAtTheEndOfTheQueue() {
        assertEquals(1, ResumeRules.nextIndex(0, 2))
        assertNull(ResumeRules.nextIndex(1, 2))
        // A negative index yields null, just as the last index does.
        assertNull(ResumeRules.nextIndex(-1, 2))
    }

    @Test fun progressIsKeptPerAccountAndMediaThenClearedNearTheEnd() {
        PlaybackProgressStore.save(context, "a", "movie", "7", 600_000, 5_400_000)
        assertEquals(600_000L, PlaybackProgressStore.read(context, "a", "movie", "7"))
        // Another account or another kind under the same id reads 0.
        assertEquals(0L, PlaybackProgressStore.read(context, "b", "movie", "7"))
        assertEquals(0L, PlaybackProgressStore.read(context, "a", "series", "7"))
        PlaybackProgressStore.save(context, "a", "movie", "7", 10_000, 5_400_000)
        // Saving 10,000 ms, which is below the resume start, leaves the earlier 600,000 ms in
        // place.
        assertEquals(600_000L, PlaybackProgressStore.read(context, "a", "movie", "7"))
        PlaybackProgressStore.save(context, "a", "movie", "7", 5_300_000, 5_400_000)
        // 5,300,000 ms of 5,400,000 is inside the end margin, so the saved position is cleared.
        assertEquals(0L, PlaybackProgressStore.read(context, "a", "movie", "7"))

        PlaybackProgressStore.save(context, "a", "live", "8", 600_000, 5_400_000)
        // Live media is never stored.
        assertEquals(0L, PlaybackProgressStore.read(context, "a", "live", "8"))
        PlaybackProgressStore.save(context, "a", "series", "9", 600_000, 1_500_000)
        PlaybackProgressStore.finish(context, "a", "series", "9")
        // finish clears the position even though 600,000 ms of 1,500,000 could be resumed.
        assertEquals(0L, PlaybackProgressStore.read(context, "a", "series", "9"))
    }
}
