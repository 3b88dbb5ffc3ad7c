/*
 * Tests DirectSession without a network. panelCall returns the config field or whatever the panel
 * lambda throws. transport first records each URL, then throws the refusal chosen for the user
 * agent, if any. Otherwise it answers by the action query parameter: the account when the
 * parameter is missing, the listing table, or a short guide. Each test reassigns config, panel,
 * refuse or table to steer one case and reads urls to see which provider calls were made.
 */
package com.torlanor.player

import java.net.HttpURLConnection
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DirectSession against an in-memory panel and provider. */
@RunWith(RobolectricTestRunner::class)
class DirectSessionTest {
    /**
     * Epoch seconds captured once, so every row and every expected time below uses the same
     * reference.
     */
    private val now = Instant.now().epochSecond
    private val urls = mutableListOf<String>()
    private var config = JSONObject().put("server_id", "1").put("server_name", "Or").put("url", "http://provider.test:8080/")
        .put("route_revision", "r1").put("user_agent", "Lecteur/1").put("maintenance", JSONObject().put("active", false))
    private var panel: (String) -> String = { config.toString() }
    /**
     * Chooses by user agent whether a provider call fails before it is answered.
     */
    private var refuse: (String) -> BackendError? = { null }
    private val account = JSONObject().put("server_info", JSONObject().put("timezone", "Europe/Paris"))
        .put("user_info", JSONObject().put("auth", 1).put("allowed_output_formats", JSONArray(listOf("ts", "m3u8"))))
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
    /**
     * Timestamps are written as strings and has_archive as "1" or "0", the shapes the session has
     * to parse.
     */
    private fun row(id: String, title: String, start: Long, end: Long, archive: Boolean = true) = JSONObject().put("id", id)
        .put("title", title).put("start_timestamp", start.toString()).put("stop_timestamp", end.toString()).put("has_archive", if (archive) "1" else "0")
    /**
     * e1 has a base64 title and description and ran 3,601 s ending an hour ago. e2 gives its times
     * in milliseconds and is still running. e3 ends before it starts. e4 lasted 90,000 s.
     */
    private var table: () -> String = {
        JSONObject().put("epg_listings", JSONArray()
            .put(row("e1", b64("Journal"), now - 7_201, now - 3_600).put("description", b64("Les infos")))
            .put(row("e2", "En cours", (now - 3_600) * 1000, (now + 3_600) * 1000))
            .put(row("e3", "À l'envers", now + 100, now))
            .put(row("e4", "Trop long", now - 100_000, now - 10_000))).toString()
    }
    /**
     * The URL is recorded before the refusal is thrown, so refused attempts count too. The boolean
     * and the connection callback are ignored.
     */
    private val transport = { url: String, agent: String, _: Boolean, _: ((HttpURLConnection?) -> Unit)? ->
        urls += url
        refuse(agent)?.let { throw it }
        when (url.toHttpUrl().queryParameter("action")) {
            null -> account.toString()
            "get_simple_data_table" -> table()
            "get_short_epg" -> JSONObject().put("epg_listings", JSONArray().put(row("s1", "Court", now, now + 60))).toString()
            else -> "[]"
        }
    }
    private val panelCall = { path: String, _: JSONObject, _: String -> panel(path) }

    private fun login(server: String = "1", username: String = "jean dupont", password: String = "p@ss") = DirectSession.login(
        JSONObject().put("server_id", server).put("username", username).put("password", password), panelCall, transport)

    /**
     * Runs the block and returns the status and message of the BackendError it throws.
     */
    private fun error(block: () -> Unit): Pair<Int, String> =
        (runCatching(block).exceptionOrNull() as BackendError).let { it.status to it.message }

    /**
     * Trace: a missing range or blank username gives 400. The panel's "Route inconnue." 404
     * becomes 503, while another 404 message passes through unchanged. A config for a different
     * server gives 401, and a provider URL carrying user info gives 400. Every case fails before
     * any provider URL is requested.
     */
    @Test fun loginChecksTheFormThePanelAndTheProvider() {
        assertEquals(400 to "Choisissez votre gamme.", error { login(server = "") })
        assertEquals(400 to "Renseignez vos identifiants.", error { login(username = "  ") })
        panel = { throw BackendError(404, "Route inconnue.") }
        assertEquals(503, error { login() }.first)
        panel = { throw BackendError(404, "Gamme 1 inconnue.") }
        assertEquals(404 to "Gamme 1 inconnue.", error { login() })
        panel = { config.toString() }
        config.put("server_id", "2")
        assertEquals(401 to "Gamme invalide.", error { login() })
        config.put("server_id", "1").put("url", "http://u:p@provider.test/")
        assertEquals(400 to "Adresse du fournisseur invalide.", error { login() })
        assertTrue(urls.isEmpty())
    }

    /**
     * A 403 for the configured agent leads to a retry with another agent, and the login reply
     * reports the agent that worked. A 401 credential refusal adds exactly one URL, so no other
     * agent is tried. Active maintenance gives 503 with the range name and message.
     */
    @Test fun loginTriesOtherAgentsOnlyForRefusals() {
        refuse = { agent -> if (agent == "Lecteur/1") BackendError(403, "Refus") else null }
        assertNotEquals("Lecteur/1", JSONObject(login().loginReply()).getString("user_agent"))
        refuse = { BackendError(401, "Identifiants refusés par le fournisseur.") }
        val before = urls.size
        assertEquals(401, error { login() }.first)
        assertEquals(before + 1, urls.size)
        config.put("maintenance", JSONObject().put("active", true).put("message", "Retour à 6 h."))
        assertEquals(503 to "Maintenance · Or : Retour à 6 h.", error { login() })
    }

    /**
     * get_account is not allowed through the catalog. An id with spaces and letters is rejected,
     * and the short guide is asked for 12 entries. Play URLs percent-encode the credentials (space
     * as %20, @ as %40). Live uses m3u8 and movies use the extension sent, but "mp4?x" and the
     * unknown kind "radio" give 400.
     */
    @Test fun catalogPlayAndReplayBuildTheProviderAddresses() {
        val session = login()
        assertEquals(400, error { session.handle("/api/catalog", JSONObject().put("action", "get_account"), null) }.first)
        assertEquals(400 to "Identifiant de contenu invalide.",
            error { session.handle("/api/catalog", JSONObject().put("action", "get_live_streams").put("category_id", "1 OR 1"), null) })
        session.handle("/api/catalog", JSONObject().put("action", "get_short_epg").put("stream_id", "7"), null)
        val asked = urls.last().toHttpUrl()
        assertEquals(listOf("jean dupont", "p@ss", "get_short_epg", "7", "12"),
            listOf("username", "password", "action", "stream_id", "limit").map { asked.queryParameter(it) })

        val play = { body: JSONObject -> JSONObject(session.handle("/api/play", body, null)!!).getString("url") }
        assertEquals("http://provider.test:8080/live/jean%20dupont/p%40ss/7.m3u8", play(JSONObject().put("kind", "live").put("id", "7")))
        assertEquals("http://provider.test:8080/movie/jean%20dupont/p%40ss/8.mkv",
            play(JSONObject().put("kind", "movie").put("id", "8").put("extension", "mkv")))
        assertEquals(400, error { play(JSONObject().put("kind", "movie").put("id", "8").put("extension", "mp4?x")) }.first)
        assertEquals(400, error { play(JSONObject().put("kind", "radio").put("id", "8")) }.first)

        // Replay times are formatted in the account's time zone, Europe/Paris. e1 lasts 3,601 s
        // and the expected duration segment is 61, one more than its 60 whole minutes. The running
        // e2 and the 90,000 s e4 are refused.
        val time = Instant.ofEpochSecond(now - 7_201).atZone(ZoneId.of("Europe/Paris")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm"))
        val replay = { id: String -> JSONObject(session.handle("/api/replay", JSONObject().put("stream_id", "7").put("event_id", id), null)!!).getString("url") }
        assertEquals("http://provider.test:8080/timeshift/jean%20dupont/p%40ss/61/$time/7.ts", replay("e1"))
        assertEquals(400, error { replay("e2") }.first)
        assertEquals(400, error { replay("e4") }.first)
    }

    @Test fun guideDecodesTitlesReadsMillisecondsAndFallsBack() {
        val session = login()
        val guide = { JSONObject(session.handle("/api/guide", JSONObject().put("stream_id", "7"), null)!!).getJSONArray("events") }
        val events = guide().let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        assertEquals(listOf("Trop long", "Journal", "En cours"), events.map { it.getString("title") })
        assertEquals("Les infos", events[1].getString("synopsis"))
        assertEquals(listOf(false, true, false), events.map { it.getBoolean("replay_available") })
        assertEquals(now - 3_600, events[2].getLong("start"))
        assertEquals("e1@${now - 7_201}", events[1].getString("id"))

        table = { throw BackendError(500, "Panne") }
        assertEquals("Court", guide().getJSONObject(0).getString("title"))
        table = { throw BackendError(401, "Refus") }
        assertEquals(401, error { guide() }.first)
    }

    /**
     * A restored session gets a new token, and a session call picks up the panel's new route
     * revision as not stale. If the panel cannot be reached, the restored session still answers
     * but marks the subscription stale. A panel 404 for the range ends the session with 401.
     */
    @Test fun restoredSessionsRefreshTheirConfigAndEndWhenTheRangeIsGone() {
        val saved = login().snapshot()
        val restored = DirectSession.restore(saved, panelCall, transport)
        assertNotEquals(JSONObject(login().loginReply()).getString("token"), JSONObject(restored.loginReply()).getString("token"))
        config.put("route_revision", "r2")
        val reply = JSONObject(restored.handle("/api/session", JSONObject(), null)!!)
        assertEquals("r2", reply.getString("route_revision"))
        assertFalse(reply.getJSONObject("subscription").getBoolean("stale"))

        panel = { throw java.io.IOException("Panel injoignable") }
        val offline = DirectSession.restore(saved, panelCall, transport)
        assertTrue(JSONObject(offline.handle("/api/session", JSONObject(), null)!!).getJSONObject("subscription").getBoolean("stale"))
        panel = { throw BackendError(404, "Gamme 1 inconnue.") }
        assertEquals(401 to "Gamme indisponible. Reconnectez-vous.",
            error { DirectSession.restore(saved, panelCall, transport).handle("/api/session", JSONObject(), null) })
    }
}
