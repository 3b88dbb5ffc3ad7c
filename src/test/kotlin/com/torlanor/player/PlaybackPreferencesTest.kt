/*
 * Covers how audio and subtitle names become language codes, how a saved language picks a track
 * and how choices are stored per key. It also checks that PlayerTrackSelector reaches a player's
 * track methods by their names. The nested Player keeps the current ids in two plain fields, so
 * each selection made through the selector can be read back through selected.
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

/**
 * Robolectric supplies the application context into which saveTrack and setAutoNext store.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackPreferencesTest {
    /** A player that exposes the method names PlayerTrackSelector reads, as LibVLC's does. */
    class Track(@JvmField val id: Int, @JvmField val name: String)
    class Player {
        /**
         * The audio track starts at 1 and subtitles at -1; the selected assertions read these
         * fields back.
         */
        var audio = 1
        var spu = -1
        /**
         * Audio tracks come as an array and subtitle tracks as a list, so the selector has to read
         * both shapes. The -1 "Disable" entry never appears among the choices.
         */
        fun getAudioTracks() = arrayOf(Track(-1, "Disable"), Track(1, "Français"), Track(2, "English (AC3)"))
        /**
         * Track 3 has an empty name, which the selector's choices turn into "Piste 3".
         */
        fun getSpuTracks() = listOf(Track(-1, "Disable"), Track(3, ""))
        fun getAudioTrack() = audio
        fun getSpuTrack() = spu
        /**
         * This setter returns true only for ids 1 and 2, so selecting 9 is reported as a failure.
         */
        fun setAudioTrack(id: Int): Boolean { audio = id; return id in 1..2 }
        /**
         * This setter returns nothing, yet selecting subtitles 3 or -1 is still reported as a
         * success.
         */
        fun setSpuTrack(id: Int) { spu = id }
    }

    @Test fun languagesAndSavedChoicesPickTracks() {
        // Known names map to two-letter codes, even "ENG 5.1" with its suffix. An unknown name
        // such as "Deutsch" falls back to its lowercased text.
        assertEquals(listOf("fr", "en", "es", "ar", "deutsch"), listOf("Français", "ENG 5.1", "Espagnol", "Arabe", "Deutsch").map(PlaybackPreferences::language))
        val choices = listOf(PlayerTrackChoice("1", "VF"), PlayerTrackChoice("2", "English"))
        // "en" matches the choice named "English", which has id "2". "off" yields the disabled id
        // "-1", while a language with no match or a null language yields null.
        assertEquals("2", PlaybackPreferences.preferred(choices, "en"))
        assertEquals("-1", PlaybackPreferences.preferred(choices, "off"))
        assertNull(PlaybackPreferences.preferred(choices, "es"))
        assertNull(PlaybackPreferences.preferred(choices, null))

        val context = RuntimeEnvironment.getApplication()
        // Choices are kept per key and per audio/subtitle flag, so key "b" reads null. Auto-next
        // reads true until it is set to false.
        PlaybackPreferences.saveTrack(context, "a", false, "off")
        assertEquals("off", PlaybackPreferences.track(context, "a", false))
        assertNull(PlaybackPreferences.track(context, "b", false))
        assertTrue(PlaybackPreferences.autoNext(context, "a"))
        PlaybackPreferences.setAutoNext(context, "a", false)
        assertFalse(PlaybackPreferences.autoNext(context, "a"))
    }

    @Test fun selectorReadsAndSetsTracksByMethodName() {
        val player = Player()
        // The "Disable" entry is left out of the choices, and ids and names are passed through as
        // strings.
        assertEquals(listOf(PlayerTrackChoice("1", "Français"), PlayerTrackChoice("2", "English (AC3)")), PlayerTrackSelector.choices(player, true))
        assertEquals(listOf(PlayerTrackChoice("3", "Piste 3")), PlayerTrackSelector.choices(player, false))
        assertEquals("1", PlayerTrackSelector.selected(player, true))
        assertTrue(PlayerTrackSelector.select(player, true, "2"))
        assertEquals("2", PlayerTrackSelector.selected(player, true))
        assertFalse(PlayerTrackSelector.select(player, true, "9"))
        // A non-numeric id such as "en" is refused rather than matched by language.
        assertFalse(PlayerTrackSelector.select(player, true, "en"))
        assertTrue(PlayerTrackSelector.select(player, false, "3"))
        assertTrue(PlayerTrackSelector.select(player, false, "-1"))
        assertEquals("-1", PlayerTrackSelector.selected(player, false))
        // An object without the track methods yields an empty list instead of an error.
        assertEquals(emptyList<PlayerTrackChoice>(), PlayerTrackSelector.choices(Any(), true))
    }
}
