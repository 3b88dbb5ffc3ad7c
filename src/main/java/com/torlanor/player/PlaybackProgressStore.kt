/*
 * Remembers a resume position for each account and title in one shared preferences file, keyed by
 * a SHA-256 hash of the account, kind and media id. Both save and read pass through
 * ResumeRules.eligible, so only positions it accepts are stored or returned. finish drops a single
 * entry and clear drops them all.
 */
package com.torlanor.player

import android.content.Context
import java.security.MessageDigest

object PlaybackProgressStore {
    private const val PREFS = "torlanor_playback_progress_v2"

    private fun storageKey(
        account: String,
        kind: String,
        mediaId: String,
    ): String? {
        // Only the kinds movie and series are stored. Blank or other input gives null, so read
        // returns 0 and the other methods do nothing.
        if (account.isBlank() || kind !in setOf("movie", "series") || mediaId.isBlank()) return null
        return MessageDigest
            .getInstance("SHA-256")
            .digest("$account\u0000$kind\u0000$mediaId".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    fun read(
        context: Context,
        account: String,
        kind: String,
        mediaId: String,
    ): Long {
        val key = storageKey(account, kind, mediaId) ?: return 0L
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val duration = stored.getLong("d:$key", 0L)
        val position = stored.getLong("p:$key", 0L)
        // The duration is stored next to the position so eligibility can be checked again on read.
        // A missing pair reads as 0 and returns 0.
        return position.takeIf { ResumeRules.eligible(it, duration) } ?: 0L
    }

    fun save(
        context: Context,
        account: String,
        kind: String,
        mediaId: String,
        position: Long,
        duration: Long,
    ) {
        val key = storageKey(account, kind, mediaId) ?: return
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (ResumeRules.eligible(position, duration)) {
            editor
                .putLong("p:$key", position)
                .putLong("d:$key", duration)
        } else if (duration >= 60_000L && position >= 15_000L) {
            editor.remove("p:$key").remove("d:$key")
        }
        // When neither branch ran, the editor has no changes and nothing is written.
        editor.apply()
    }

    fun finish(
        context: Context,
        account: String,
        kind: String,
        mediaId: String,
    ) {
        val key = storageKey(account, kind, mediaId) ?: return
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove("p:$key")
            .remove("d:$key")
            .apply()
    }

    fun clear(context: Context) =
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
}
