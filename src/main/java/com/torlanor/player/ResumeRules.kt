/*
 * Resuming needs a duration of at least 60 000, a position of at least 15 000, and a position
 * before the final max(30 000, duration/25). nextIndex returns null past the end.
 */
package com.torlanor.player

object ResumeRules {
    private const val MIN_POSITION = 15_000L
    private const val MIN_DURATION = 60_000L

    fun eligible(position: Long, duration: Long): Boolean =
        duration >= MIN_DURATION && position >= MIN_POSITION &&
            position < duration - maxOf(30_000L, duration / 25L)

    fun nextIndex(current: Int, total: Int): Int? = (current + 1).takeIf { current >= 0 && it < total }
}
