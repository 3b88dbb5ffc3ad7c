/*
 * Flattens episodes grouped by season into one ordered list, then serializes a playback queue of
 * at most 150 entries from a chosen position.
 */
package com.torlanor.player

import org.json.JSONArray
import org.json.JSONObject

object EpisodeSequence {
  fun flatten(seasons: JSONObject): List<JSONObject> {
    val ordered = mutableListOf<JSONObject>()
    seasons.keys().asSequence()
      .sortedWith(compareBy<String> { it.toIntOrNull() ?: Int.MAX_VALUE }.thenBy { it })
      .forEach { season ->
        val values = (0 until (seasons.optJSONArray(season)?.length() ?: 0))
          .mapNotNull { seasons.optJSONArray(season)?.optJSONObject(it) }
          .filter { it.optString("id").isNotBlank() }
          .sortedBy { it.optInt("episode_num", Int.MAX_VALUE) }
        ordered.addAll(values)
      }
    return ordered
  }

  fun from(episodes: List<JSONObject>, startingAt: Int): String {
    val queue = JSONArray()
    // An out-of-range start gives an empty array string.
    if (startingAt !in episodes.indices) return queue.toString()
    var count = 0
    for (index in startingAt until episodes.size) {
      // The post-increment allows exactly 150 entries before stopping.
      if (count++ >= 150) break
      val episode = episodes[index]
      queue.put(JSONObject()
        .put("id", episode.optString("id"))
        .put("title", episode.optString("title", "Épisode ${index + 1}"))
        .put("extension", episode.optString("container_extension", "mp4")))
    }
    return queue.toString()
  }

  /**
   * Returns null for any index outside the queue.
   */
  fun get(queue: JSONArray, index: Int): JSONObject? = if (index in 0 until queue.length()) queue.optJSONObject(index) else null
}
