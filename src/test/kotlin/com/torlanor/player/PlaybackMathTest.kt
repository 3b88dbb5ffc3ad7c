/*
 * Checks the pure conversions behind the playback bar. A progress scale of 0 to 10,000 maps onto a
 * duration in milliseconds and back, seek jumps are clamped to the media, and times are written as
 * clock labels.
 */
package com.torlanor.player

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackMathTest {
    @Test fun progressAndPositionConvertThroughTheTenThousandScale() {
        assertEquals(30_000L, PlaybackMath.position(2_500, 120_000))
        // A progress of 12,000 is past the end of the scale, so the result is capped at the
        // 120,000 ms duration. A zero duration gives 0 for any progress.
        assertEquals(120_000L, PlaybackMath.position(12_000, 120_000))
        assertEquals(0L, PlaybackMath.position(5_000, 0))
        assertEquals(2_500, PlaybackMath.progress(30_000, 120_000))
        // 200,000 ms against 120,000 ms caps at 10,000, and a negative duration gives 0.
        assertEquals(10_000, PlaybackMath.progress(200_000, 120_000))
        assertEquals(0, PlaybackMath.progress(30_000, -1))
    }

    @Test fun jumpsStayInsideTheMedia() {
        assertEquals(20_000L, PlaybackMath.jump(10_000, 60_000, 10_000))
        // 5,000 − 10,000 would be negative and stops at 0. On the next line, 55,000 + 10,000 stops
        // at 60,000. A zero duration pins every jump to 0.
        assertEquals(0L, PlaybackMath.jump(5_000, 60_000, -10_000))
        assertEquals(60_000L, PlaybackMath.jump(55_000, 60_000, 10_000))
        assertEquals(0L, PlaybackMath.jump(5_000, 0, 10_000))
    }

    @Test fun timeShowsHoursOnlyFromOneHour() {
        assertEquals("00:00", PlaybackMath.time(-5_000))
        // 3,599,999 ms is truncated rather than rounded, so it stays under the hour. 3,723,000 ms
        // is 1 h 2 min 3 s, shown with an unpadded hour.
        assertEquals("59:59", PlaybackMath.time(3_599_999))
        assertEquals("1:02:03", PlaybackMath.time(3_723_000))
    }
}
