/*
 * Checks how series seasons are flattened into one episode list and how a play queue is cut from
 * that list.
 */
package com.torlanor.player

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpisodeSequenceTest {
    /**
     * Leaves episode_num out when no number is given, to test unnumbered episodes.
     */
    private fun episode(id: String, number: Int? = null) = JSONObject().put("id", id).apply { number?.let { put("episode_num", it) } }

    @Test fun flattensSeasonsInNumericOrderWithEpisodesByNumber() {
        val seasons = JSONObject()
            .put("10", JSONArray().put(episode("x1", 1)))
            .put("Specials", JSONArray().put(episode("s1", 1)))
            .put("2", JSONArray().put(episode("b3")).put(episode("b2", 2)).put(episode("", 1)).put(episode("b1", 1)))
        // Seasons go 2, 10, then Specials, numeric before text. In season 2 the numbered episodes
        // come first in order and the unnumbered b3 last, and the episode with an empty id is
        // dropped.
        assertEquals(listOf("b1", "b2", "b3", "x1", "s1"), EpisodeSequence.flatten(seasons).map { it.getString("id") })
    }

    @Test fun queueStartsAtTheChosenEpisodeAndHoldsAtMost150() {
        val all = (1..200).map { episode("$it").put("container_extension", "mkv") }
        // Starting after index 10 gives id "11" first, and the queue stops at 150 of the 190
        // remaining episodes.
        val queue = JSONArray(EpisodeSequence.from(all, 10))
        assertEquals(150, queue.length())
        assertEquals("11", queue.getJSONObject(0).getString("id"))
        assertEquals("Épisode 11", queue.getJSONObject(0).getString("title"))
        assertEquals("mkv", queue.getJSONObject(0).getString("extension"))
        // A start at the end of the list gives an empty array, and an episode without
        // container_extension defaults to mp4.
        assertEquals("[]", EpisodeSequence.from(all, 200))
        assertEquals("mp4", JSONArray(EpisodeSequence.from(listOf(episode("1")), 0)).getJSONObject(0).getString("extension"))
        // get returns null past the last index and otherwise the entry at that position.
        assertNull(EpisodeSequence.get(queue, 150))
        assertEquals("12", EpisodeSequence.get(queue, 1)!!.getString("id"))
    }
}
