/*
 * Keeps per-account playback choices, such as auto-next and the last audio and subtitle language,
 * each account in its own preferences file. It also matches a saved language against a player's
 * track titles.
 */
package com.torlanor.player

import android.content.Context

object PlaybackPreferences {
    /**
     * The account string is part of the file name, so accounts never share these settings.
     */
    private fun prefs(
        context: Context,
        account: String,
    ) = context.getSharedPreferences("playback_options_$account", Context.MODE_PRIVATE)

    fun autoNext(
        context: Context,
        account: String,
    ): Boolean = prefs(context, account).getBoolean("auto_next", true)

    fun setAutoNext(
        context: Context,
        account: String,
        enabled: Boolean,
    ) = prefs(context, account).edit().putBoolean("auto_next", enabled).apply()

    fun track(
        context: Context,
        account: String,
        audio: Boolean,
    ): String? = prefs(context, account).getString(if (audio) "audio" else "subtitle", null)

    fun saveTrack(
        context: Context,
        account: String,
        audio: Boolean,
        value: String,
    ) = prefs(context, account).edit().putString(if (audio) "audio" else "subtitle", value).apply()

    /**
     * The patterns are tried in order, so a title holding both "vf" and "eng" yields fr. An
     * unmatched title returns its normalized text, which preferred then compares directly.
     */
    fun language(name: String): String {
        val text = VodFilters.normalize(name)
        return when {
            Regex("""\b(fr|fra|fre|french|francais|francaise|vf)\b""").containsMatchIn(text) -> "fr"
            Regex("""\b(en|eng|english|anglais)\b""").containsMatchIn(text) -> "en"
            Regex("""\b(es|spa|spanish|espagnol)\b""").containsMatchIn(text) -> "es"
            Regex("""\b(ar|ara|arabic|arabe)\b""").containsMatchIn(text) -> "ar"
            else -> text
        }
    }

    fun preferred(
        choices: List<PlayerTrackChoice>,
        saved: String?,
    ): String? {
        if (saved == null) return null
        // "off" maps to id -1, which PlayerTrackSelector.select uses to turn subtitles off.
        if (saved == "off") return "-1"
        // The first track whose title maps to the saved value wins, and the result is null when no
        // title matches.
        return choices.firstOrNull { language(it.title) == saved }?.id
    }
}
