/*
 * Loads, caches and filters sports channels and events for one account and route. catalog and
 * guide send backend requests through the injected request function. They copy only chosen,
 * length-capped fields into new JSON and store it in a SQLite table shared by every instance,
 * keyed by a hash of account and route. Later calls within the time-to-live read that row instead
 * of the network. Source choices live in the account's shared preferences and feed selected, while
 * external always goes to the network and caches nothing.
 */
package com.torlanor.player

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** Cache et préférences du calendrier sportif, propres à chaque compte. */
internal class SportsRepository(
    context: Context, private val account: String, private val route: String,
    private val request: (String, JSONObject, ((HttpURLConnection?) -> Unit)?) -> String = BackendClient::request
) {
    /**
     * The application context is kept so the repository never holds on to a shorter-lived context
     * it was given.
     */
    private val context = context.applicationContext
    // Empreinte du couple compte/route, utilisée pour séparer les entrées du cache partagé.
    private val scope = MessageDigest.getInstance("SHA-256")
        .digest("$account|$route".toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * This is a getter, so preferences are fetched on every access. The file name includes the
     * account, so each account keeps its own selections and station links.
     */
    private val preferences
        get() = context.getSharedPreferences("sports_$account", Context.MODE_PRIVATE)

    companion object {
        // The primary key on (scope, item) gives one row per item per scope, which the
        // CONFLICT_REPLACE insert in save relies on. Schema version is 1 and onUpgrade does
        // nothing.
        private class Store(context: Context) : SQLiteOpenHelper(context, "sports-calendar.db", null, 1) {
            override fun onCreate(database: SQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE cache(scope TEXT,item TEXT,data TEXT,updated INTEGER,PRIMARY KEY(scope,item))"
                )
            }

            override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }

        // The helper and its path live in the companion object, so all instances in the process
        // share one open database.
        private var store: Store? = null
        private var storePath = ""

        // Synchronized so concurrent callers never create two helpers. A new helper is opened only
        // when there is none yet or the database path has changed.
        @Synchronized
        private fun database(context: Context): SQLiteDatabase {
            val path = context.applicationContext.getDatabasePath("sports-calendar.db").absolutePath
            if (store == null || storePath != path) {
                store?.close()
                store = Store(context.applicationContext)
                storePath = path
            }
            return store!!.writableDatabase
        }
    }

    /**
     * A row counts only if updated is strictly greater than now minus ttl. For example, with a
     * 30-minute ttl, a row saved 31 minutes ago is ignored. A row whose text fails to parse also
     * returns null, so the caller fetches again.
     */
    private fun cached(key: String, ttl: Long): JSONObject? =
        database(context).query(
            "cache", arrayOf("data"), "scope=? AND item=? AND updated>?",
            arrayOf(scope, key, (System.currentTimeMillis() - ttl).toString()), null, null, null
        ).use { if (it.moveToFirst()) runCatching { JSONObject(it.getString(0)) }.getOrNull() else null }

    private fun save(key: String, data: JSONObject) {
        val database = database(context)
        val now = System.currentTimeMillis()
        database.insertWithOnConflict("cache", null, ContentValues().apply {
            put("scope", scope); put("item", key); put("data", data.toString()); put("updated", now)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        // Supprime les entrées de plus de 48 h et ne garde que les 512 plus récentes.
        database.delete("cache", "updated<?", arrayOf((now - 172_800_000L).toString()))
        // In SQLite, LIMIT -1 OFFSET 512 selects every row after the 512 newest. The query is not
        // filtered by scope, so one account's writes can evict another's entries.
        database.execSQL(
            "DELETE FROM cache WHERE rowid IN " +
                "(SELECT rowid FROM cache ORDER BY updated DESC LIMIT -1 OFFSET 512)"
        )
    }

    /**
     * With force false, a catalog younger than 30 minutes is reused. Otherwise two requests run,
     * categories first and then streams, and category ids are mapped to names for the country and
     * automatic-source rules.
     */
    fun catalog(connection: ((HttpURLConnection?) -> Unit)?, force: Boolean = false): List<SportsChannel> {
        val data = (if (force) null else cached("catalog", 30 * 60_000L)) ?: run {
            val folders = JSONArray(request("/api/catalog",
                JSONObject().put("action", "get_live_categories"), connection))
            val names = (0 until folders.length()).mapNotNull { folders.optJSONObject(it) }
                .associate { it.optString("category_id") to it.optString("category_name") }
            val channels = JSONArray(request("/api/catalog",
                JSONObject().put("action", "get_live_streams"), connection))
            val safe = JSONArray()
            for (index in 0 until channels.length()) {
                val channel = channels.optJSONObject(index) ?: continue
                val id = channel.optString("stream_id")
                // Streams whose id is not all digits, such as "12a" or an empty string, are
                // skipped.
                if (!Regex("[0-9]+").matches(id)) continue
                val categories = ContentAccess.ids(channel)
                val categoryNames = categories.mapNotNull { names[it] }
                val name = channel.optString("name").take(180)
                safe.put(JSONObject().put("id", id).put("name", name)
                    .put("categories", JSONArray(categories))
                    .put("country", SportsRules.inferredCountry(name, categoryNames,
                        channel.optString("country", channel.optString("country_name"))))
                    .put("automatic", SportsRules.autoSource(name, categoryNames)))
            }
            // The result is saved only after both requests and the loop succeed. An exception from
            // request or JSON parsing propagates, and nothing is cached.
            JSONObject().put("channels", safe).also { save("catalog", it) }
        }
        val array = data.optJSONArray("channels") ?: JSONArray()
        // LinkedHashMap keeps first-seen order and merges repeated ids. For example, id 7 listed
        // with categories [a] and then [b] becomes one channel with [a, b]. It is automatic if
        // either entry was.
        return LinkedHashMap<String, SportsChannel>().let { result ->
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val categories = item.optJSONArray("categories") ?: JSONArray()
                val channel = SportsChannel(
                    item.getString("id"), item.getString("name"),
                    (0 until categories.length()).map { categories.optString(it) },
                    item.optString("country"), item.optBoolean("automatic")
                )
                result[channel.id] = result[channel.id]?.let { previous ->
                    previous.copy(
                        categories = (previous.categories + channel.categories).distinct(),
                        automatic = previous.automatic || channel.automatic
                    )
                } ?: channel
            }
            result.values.toList()
        }
    }

    /**
     * A channel is hidden if any one of its categories is hidden in folder preferences, or if its
     * access item is blocked.
     */
    fun visible(channel: SportsChannel) = channel.categories.none {
        FolderPreferences.isHidden(context, account, "live", it)
    } && !ContentAccess.blocked(context, "live", channel.accessItem())

    /**
     * Exclusion overrides everything. An automatic channel is selected unless excluded, while any
     * other channel needs an explicit inclusion, and both cases also require visibility.
     */
    fun selected(channel: SportsChannel): Boolean {
        val excluded = preferences.getStringSet("excluded", emptySet()).orEmpty()
        val included = preferences.getStringSet("included", emptySet()).orEmpty()
        return visible(channel) && channel.id !in excluded && (channel.automatic || channel.id in included)
    }

    fun select(channel: SportsChannel, on: Boolean) {
        // The returned sets are copied into mutable ones before editing, because sets returned by
        // getStringSet must not be changed in place.
        val included = preferences.getStringSet("included", emptySet()).orEmpty().toMutableSet()
        val excluded = preferences.getStringSet("excluded", emptySet()).orEmpty().toMutableSet()
        // Each toggle moves the id out of one set and into the other, so an id is never in both.
        if (on) { excluded.remove(channel.id); included.add(channel.id) }
        else { included.remove(channel.id); excluded.add(channel.id) }
        preferences.edit().putStringSet("included", included).putStringSet("excluded", excluded).apply()
    }

    /**
     * After a reset, selected depends only on visibility and the automatic flag.
     */
    fun resetSources() = preferences.edit().remove("included").remove("excluded").apply()

    /**
     * The key is the normalized "country|station" pair. An empty string means no channel is
     * linked.
     */
    fun association(station: String, country: String) = preferences
        .getString("station:${SportsRules.normal("$country|$station")}", "").orEmpty()

    fun associate(station: String, country: String, id: String) = preferences.edit()
        .putString("station:${SportsRules.normal("$country|$station")}", id).apply()

    fun guide(
        channel: SportsChannel, connection: ((HttpURLConnection?) -> Unit)?, force: Boolean = false
    ): List<SportsEvent> {
        // Guide data is cached per channel id within this scope for 10 minutes.
        val cacheKey = "guide:${channel.id}"
        val data = (if (force) null else cached(cacheKey, 10 * 60_000L)) ?: run {
            val upstream = JSONObject(request("/api/guide",
                JSONObject().put("stream_id", channel.id), connection))
            val safe = JSONArray()
            // A response without an events array throws, so a failed guide is never cached.
            val events = upstream.optJSONArray("events") ?: throw IllegalStateException("Guide indisponible")
            for (index in 0 until events.length()) {
                val event = events.optJSONObject(index) ?: continue
                safe.put(JSONObject().put("id", event.optString("id"))
                    .put("title", event.optString("title").take(300))
                    .put("synopsis", event.optString("synopsis").take(2_000))
                    .put("start", event.optLong("start"))
                    .put("end", event.optLong("end"))
                    .put("replay_available", event.optBoolean("replay_available")))
            }
            JSONObject().put("events", safe).also { save(cacheKey, it) }
        }
        val events = data.optJSONArray("events") ?: JSONArray()
        return (0 until events.length()).mapNotNull { index ->
            val event = events.optJSONObject(index) ?: return@mapNotNull null
            val start = event.optLong("start")
            val end = event.optLong("end")
            // Events without a positive start, or whose end is not after start, are dropped.
            if (start <= 0 || end <= start) return@mapNotNull null
            val title = event.optString("title")
            val synopsis = event.optString("synopsis")
            // Sport is detected from title plus synopsis, falling back to the channel name.
            // Non-automatic channels drop events with no sport, while automatic ones label them
            // with a generic sports heading.
            val sport = SportsRules.sport("$title $synopsis").ifBlank { SportsRules.sport(channel.name) }
            if (!channel.automatic && sport.isBlank()) return@mapNotNull null
            // Including start in the id keeps repeats of the same upstream event id at different
            // times distinct.
            SportsEvent(
                id = "epg:${channel.id}:${event.optString("id")}:$start",
                name = title,
                start = start,
                end = end,
                sport = sport.ifBlank { "Programmes sportifs" },
                source = "Guide TV",
                synopsis = synopsis,
                broadcasts = listOf(SportsBroadcast(channel.name, channel.country, channel.id,
                    event.optString("id"), event.optBoolean("replay_available")))
            )
        }
    }

    /**
     * Calendar results are not cached, and the raw response is returned alongside the events.
     * Events come with no end time, and those without a positive start are dropped.
     */
    fun external(
        date: LocalDate, zone: ZoneId, connection: ((HttpURLConnection?) -> Unit)?
    ): Pair<JSONObject, List<SportsEvent>> {
        val data = JSONObject(request("/api/sports/calendar",
            JSONObject().put("date", date.toString()).put("timezone", zone.id), connection))
        val events = data.optJSONArray("events") ?: JSONArray()
        return data to (0 until events.length()).mapNotNull { index ->
            val event = events.optJSONObject(index) ?: return@mapNotNull null
            val rawBroadcasts = event.optJSONArray("broadcasts") ?: JSONArray()
            val broadcasts = (0 until rawBroadcasts.length()).mapNotNull { broadcastIndex ->
                val broadcast = rawBroadcasts.optJSONObject(broadcastIndex) ?: return@mapNotNull null
                SportsBroadcast(broadcast.optString("channel"),
                    SportsRules.country(broadcast.optString("country")))
            }
            val start = event.optLong("start")
            if (start <= 0) null else SportsEvent(
                event.optString("id"), event.optString("title"), start, null,
                SportsRules.displaySport(event.optString("sport")), "TheSportsDB", broadcasts = broadcasts
            )
        }
    }
}
