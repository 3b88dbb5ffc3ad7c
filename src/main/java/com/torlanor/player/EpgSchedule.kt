/*
 * Computes the guide's time columns and finds which event covers a moment.
 */
package com.torlanor.player

object EpgSchedule {
  // The current moment, followed by the next half-hour boundaries.
  fun slots(now: Long, number: Int = 4): List<Long> {
    // For example, now=1000 and number=4 gives start 1800 and the list 1000, 1800, 3600, 5400.
    val start = (now.coerceAtLeast(0) / 1800 + 1) * 1800
    return buildList {
      add(now.coerceAtLeast(0))
      repeat(number.coerceIn(1, 12) - 1) { add(start + it * 1800) }
    }
  }
  fun eventIndex(at: Long, events: List<Pair<Long, Long>>): Int {
    return events.indexOfFirst { (start, end) -> start <= at && end > at }
  }
}
