/*
 * Drives SportsRepository with a request lambda in place of the network, and records each call in
 * asked. The tests cover the channel catalogue and its cache, which sources count as selected, and
 * how guide and calendar replies become events with broadcasts. They also check station
 * associations remembered per account.
 */
package com.torlanor.player

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SportsRepositoryTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Each request adds path, action and stream_id, so calls can be counted by path.
     */
    private val asked = mutableListOf<String>()
    /**
     * channels is a var so that a test can empty it. It holds stream 1 twice under different
     * categories, plus a non-numeric id "x3".
     */
    private var channels = JSONArray()
        .put(JSONObject().put("stream_id", "1").put("name", "FR: beIN Sports 1").put("category_id", "11"))
        .put(JSONObject().put("stream_id", "2").put("name", "FR: TF1").put("category_id", "10"))
        .put(JSONObject().put("stream_id", "1").put("name", "Doublon").put("category_id", "12"))
        .put(JSONObject().put("stream_id", "x3").put("name", "Sans id").put("category_id", "10"))
    /**
     * The connection callback is ignored. /api/catalog answers with categories 11 (Sports) and 10
     * (TV), or with the channels. /api/guide answers with two entries, the second ending before it
     * starts. Any other path answers with an outside calendar whose second event has no title.
     */
    private val request = { path: String, body: JSONObject, _: ((java.net.HttpURLConnection?) -> Unit)? ->
        asked += path + body.optString("action") + body.optString("stream_id")
        when (path) {
            "/api/catalog" -> if (body.getString("action") == "get_live_categories") {
                JSONArray().put(JSONObject().put("category_id", "11").put("category_name", "Sports")).put(JSONObject().put("category_id", "10").put("category_name", "TV")).toString()
            } else channels.toString()
            "/api/guide" -> JSONObject().put("events", JSONArray()
                .put(JSONObject().put("id", "a").put("title", "Ligue 1 : Lyon - Nice").put("start", 1000).put("end", 2000))
                .put(JSONObject().put("id", "b").put("title", "Journal").put("start", 3000).put("end", 2000))).toString()
            else -> JSONObject().put("events", JSONArray().put(JSONObject().put("id", "c").put("title", "PSG - OM").put("sport", "Soccer")
                .put("start", 5000).put("broadcasts", JSONArray().put(JSONObject().put("channel", "beIN Sports 1").put("country", "France"))))
                .put(JSONObject().put("id", "d").put("start", 0))).toString()
        }
    }
    private fun repository(account: String = "a", route: String = "r") = SportsRepository(context, account, route, request)

    @Test fun catalogIsCachedPerAccountAndRouteAndMergesDuplicates() {
        val catalog = repository().catalog(null)
        assertEquals(listOf("1", "2"), catalog.map { it.id })
        // The duplicate stream 1 merges categories 11 and 12 under the first name, and "x3" is
        // dropped. A channel in the Sports category gets the "FR" prefix code and is chosen
        // automatically.
        assertEquals(SportsChannel("1", "FR: beIN Sports 1", listOf("11", "12"), "FR", true), catalog[0])
        assertFalse(catalog[1].automatic)
        channels = JSONArray()
        // After the channels are emptied, the same account and route are still served from the
        // cache.
        assertEquals(2, repository().catalog(null).size)
        assertEquals(2, repository(account = "a").catalog(null).size)
        assertEquals(0, repository(route = "r2").catalog(null).size)
        assertEquals(0, repository().catalog(null, force = true).size)
        // Three catalogue fetches of two requests each make 6: the first load, route "r2" and the
        // forced reload.
        assertEquals(6, asked.size)
    }

    @Test fun sourcesFollowTheAutomaticChoiceUntilTheUserChooses() {
        val repository = repository()
        val (sports, general) = repository.catalog(null)
        // Before any choice, selection follows the automatic flag.
        assertTrue(repository.selected(sports) && !repository.selected(general))
        repository.select(sports, false)
        repository.select(general, true)
        assertTrue(!repository.selected(sports) && repository.selected(general))
        // Hiding live folder "10" hides the general channel and also deselects it.
        FolderPreferences.toggleHidden(context, "a", "live", "10")
        assertFalse(repository.visible(general) || repository.selected(general))
        // resetSources drops the user's choices and returns to the automatic ones.
        repository.resetSources()
        assertTrue(repository.selected(sports))
    }

    @Test fun guideAndCalendarBecomeEventsAndStationsAreRemembered() {
        val repository = repository()
        val sports = repository.catalog(null).first()
        val events = repository.guide(sports, null)
        // Only the entry that ends after it starts is kept.
        assertEquals(listOf("Ligue 1 : Lyon - Nice"), events.map { it.title })
        assertEquals(SportsBroadcast("FR: beIN Sports 1", "FR", "1", "a", false), events[0].broadcasts.single())
        // The sport reads "Football" although the guide entry carries no sport field.
        assertEquals("Football", events[0].sport)
        repository.guide(sports, null)
        // The second guide call is served from the cache, so only one guide request was made.
        assertEquals(1, asked.count { it.startsWith("/api/guide") })

        val (_, external) = repository.external(LocalDate.of(2026, 12, 16), ZoneId.of("UTC"), null)
        assertEquals(listOf("PSG - OM"), external.map { it.title })
        // The country "France" becomes "FR", and the broadcast has no channel id yet.
        assertEquals(SportsBroadcast("beIN Sports 1", "FR"), external[0].broadcasts.single())
        // An event without an end keeps end as null.
        assertEquals(null, external[0].end)
        repository.associate("Canal+ Sport", "FR", "2")
        // Lookup ignores case and punctuation, so "canal  sport" with "fr" finds "Canal+ Sport"
        // with "FR".
        assertEquals("2", repository.association("canal  sport", "fr"))
        // Associations are kept per account, so account "b" gets an empty id.
        assertEquals("", repository("b").association("Canal+ Sport", "FR"))
    }
}
