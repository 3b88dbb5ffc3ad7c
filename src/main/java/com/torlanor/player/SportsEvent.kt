/*
 * Holds sports listing data: a channel can build the JSON item that access checks read, a
 * broadcast names a station with optional channel and event links, and an event carries a start,
 * an optional end and its broadcasts.
 */
package com.torlanor.player

import org.json.JSONArray
import org.json.JSONObject

internal data class SportsChannel(
    val id: String,
    val name: String,
    val categories: List<String>,
    val country: String,
    val automatic: Boolean,
) {
    /** L'élément que ContentAccess vérifie pour cette chaîne. */
    fun accessItem(): JSONObject = JSONObject().put("stream_id", id).put("name", name)
        .put("category_ids", JSONArray(categories))
}

internal data class SportsBroadcast(
    val station: String,
    val country: String,
    val channelId: String = "",
    val eventId: String = "",
    val replay: Boolean = false,
)

internal data class SportsEvent(
    val id: String,
    val name: String,
    val start: Long,
    val end: Long?,
    val sport: String,
    val source: String,
    val synopsis: String = "",
    val broadcasts: List<SportsBroadcast> = emptyList(),
) {
    /**
     * Alias that returns the name, so code that asks for a title gets the event name.
     */
    val title get() = name
}
