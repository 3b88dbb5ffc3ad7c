/*
 * Converts between playback positions in milliseconds, a 0..10000 progress scale and clock-style
 * text, clamping each result to the media's bounds.
 */
package com.torlanor.player

import java.util.Locale

object PlaybackMath {
    fun position(
        progress: Int,
        duration: Long,
    ): Long =
        if (duration <= 0L) {
            0L
        } else {
            (
                duration
                    .toDouble() *
                    progress.coerceIn(0, 10000) /
                    10000
            ).toLong().coerceIn(0L, duration)
        }

    fun progress(
        position: Long,
        duration: Long,
    ): Int =
        if (duration <= 0L) {
            0
        } else {
            (position.toDouble() / duration * 10000).toInt().coerceIn(0, 10000)
        }

    fun jump(
        position: Long,
        duration: Long,
        offset: Long,
    ): Long =
        if (duration <= 0L) {
            0L
        } else {
            (position.toDouble() + offset)
                .coerceIn(0.0, duration.toDouble())
                .toLong()
        }

    fun time(milliseconds: Long): String {
        val totalSeconds = milliseconds.coerceAtLeast(0L) / 1_000L
        val hours = totalSeconds / 3_600L
        val minutes = totalSeconds / 60L % 60L
        val seconds = totalSeconds % 60L
        // Hours appear only from one hour up, so 3725000 ms gives 1:02:05 and 65000 ms gives
        // 01:05.
        return if (hours > 0L) {
            String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
        }
    }
}
