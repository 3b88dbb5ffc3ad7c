/*
 * Holds one login to an Xtream-style provider. A panel callback supplies and refreshes the server
 * configuration, and a transport callback performs the provider HTTP requests. Login validates the
 * input, loads the config from the panel, checks the base URL and authenticates. Restore rebuilds
 * the object from a snapshot without any network call. After that, handle routes each app path to
 * a config refresh, a catalog or guide query, or the building of a stream URL. config, agent,
 * account and checkedAt are shared volatile state: only session runs under the lock, and the other
 * handlers read these fields without it.
 */
package com.torlanor.player

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Private constructor: instances come only from login or restore. panel receives (path, body,
 * token), and transport receives (url, agent, isActionRequest, connection callback).
 */
class DirectSession private constructor(
    private val username: String,
    private val password: String,
    initial: JSONObject,
    private val panel: (String, JSONObject, String) -> String,
    private val transport: (String, String, Boolean, ((HttpURLConnection?) -> Unit)?) -> String,
) {
    /**
     * The toString round-trip copies the initial object, so the later put of maintenance data does
     * not modify the caller's JSON.
     */
    @Volatile private var config = JSONObject(initial.toString())
    @Volatile private var agent = NetworkIdentity.effective(initial.optString("user_agent"))
    @Volatile private var account = JSONObject()
    /**
     * 0 means this instance has not authenticated yet. session then forces the agent fallback list
     * and rethrows failures instead of marking the reply stale.
     */
    @Volatile private var checkedAt = 0L
    /**
     * Left at 0 by restore, so the first session call refreshes the config. login sets it before
     * returning the instance.
     */
    private var configAt = 0L
    val appToken = "direct:" + UUID.randomUUID().toString()
    val serverId: String get() = config.getString("server_id")

    private fun numeric(value: String): String {
        // Accepts digits only, so "", "-1" and "12a" all give 400. The value stays a string, so
        // long ids cannot overflow.
        if (!value.matches(Regex("[0-9]+"))) throw BackendError(400, "Identifiant de contenu invalide.")
        return value
    }

    private fun base(): String {
        val raw = config.getString("url").trimEnd('/')
        val parsed = raw.toHttpUrlOrNull()
            ?: throw BackendError(400, "Adresse du fournisseur invalide.")
        if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty() ||
            parsed.query != null || parsed.fragment != null
        ) {
            throw BackendError(400, "Adresse du fournisseur invalide.")
        }
        return raw
    }

    private fun apiUrl(action: String?, extra: JSONObject = JSONObject()): String {
        // The !! cannot fail once base() has accepted the address as a parseable URL.
        val url = (base() + "/player_api.php").toHttpUrlOrNull()!!.newBuilder()
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
        if (action != null) url.addQueryParameter("action", action)
        for (key in extra.keys()) url.addQueryParameter(key, extra.optString(key))
        return url.build().toString()
    }

    private fun api(
        action: String?,
        extra: JSONObject = JSONObject(),
        connection: ((HttpURLConnection?) -> Unit)? = null,
    ): String {
        // The third argument is true for every action request and false only for the bare account
        // check.
        return transport(apiUrl(action, extra), agent, action != null, connection)
    }

    /**
     * Arrays, HTML or empty bodies become 502, a status that authenticate treats as worth retrying
     * with another agent.
     */
    private fun objectData(raw: String): JSONObject = try {
        JSONObject(raw)
    } catch (_: Exception) {
        throw BackendError(502, "Réponse du fournisseur incompatible avec Xtream.")
    }

    /**
     * Sets agent before each attempt, so a success keeps the agent that worked. Statuses 403, 406,
     * 415, 500, 502 and 520 move on to the next candidate, and any other error, such as 401 for an
     * inactive account, stops at once. If every candidate fails, the last error is thrown and
     * agent stays on the last candidate tried. An empty candidate list gives 503.
     */
    private fun authenticate(connection: ((HttpURLConnection?) -> Unit)?, fallback: Boolean) {
        var rejected: BackendError? = null
        val candidates =
            if (fallback) ProviderAccount.agents(config, agent) else listOf(agent)
        for (candidate in candidates) {
            agent = candidate
            try {
                val data = objectData(api(null, connection = connection))
                if (!ProviderAccount.active(data)) {
                    throw BackendError(401, "Identifiants refusés ou compte inactif pour cette gamme.")
                }
                account = data
                checkedAt = System.currentTimeMillis()
                return
            } catch (error: BackendError) {
                rejected = error
                if (error.status !in listOf(403, 406, 415, 500, 502, 520)) throw error
            }
        }
        throw rejected ?: BackendError(503, "Le fournisseur est injoignable depuis cet appareil.")
    }

    private fun reply(token: String = appToken, stale: Boolean = false): JSONObject {
        // expires_in is 30 × 24 × 3600 = 2,592,000 seconds.
        return JSONObject()
            .put("token", token)
            .put("expires_in", 30 * 24 * 3600)
            .put("route_revision", config.optString("route_revision"))
            .put("server_id", serverId)
            .put("server_name", config.optString("server_name"))
            .put("user_agent", agent)
            .put("subscription", ProviderAccount.summary(account, stale))
            .put("maintenance", config.optJSONObject("maintenance") ?: JSONObject())
    }

    @Synchronized private fun session(connection: ((HttpURLConnection?) -> Unit)?): String {
        val now = System.currentTimeMillis()
        var routeChanged = false
        var stale = false
        // Refreshes the config at most every 30 s. A mismatched server_id throws 401 inside the
        // try, and the catch turns it into "Gamme indisponible". Panel statuses 400, 401 and 404
        // give the same result. Any other failure keeps the old config and marks the reply stale.
        if (now - configAt >= 30_000) try {
            val next = JSONObject(
                panel("/api/client/connection", JSONObject().put("server_id", serverId), ""),
            )
            if (next.getString("server_id") != serverId) {
                throw BackendError(401, "Gamme invalide.")
            }
            routeChanged = next.optString("route_revision") != config.optString("route_revision")
            // A new route revision resets the agent from the new config and clears checkedAt,
            // which forces the re-authentication below to use the fallback list.
            if (routeChanged) {
                agent = NetworkIdentity.effective(next.optString("user_agent"))
                checkedAt = 0L
            }
            config = next
            configAt = now
        } catch (error: BackendError) {
            if (error.status in setOf(400, 401, 404)) {
                throw BackendError(401, "Gamme indisponible. Reconnectez-vous.")
            }
            stale = true
        } catch (_: Exception) {
            stale = true
        }
        // Re-authenticates after 5 minutes (300,000 ms) or on a route change. A 401 is always
        // thrown. Other errors only mark the reply stale when a previous check exists, and
        // checkedAt was just zeroed on a route change, so any failure after a route change is
        // thrown.
        if (now - checkedAt >= 300_000 || routeChanged) try {
            authenticate(connection, fallback = routeChanged || checkedAt == 0L)
        } catch (error: BackendError) {
            if (error.status != 401 && checkedAt != 0L) stale = true else throw error
        }
        return reply(stale = stale).toString()
    }

    /**
     * Carries the fields that restore reads. checked_at is included, but restore resets it to 0.
     */
    fun snapshot(): JSONObject =
        JSONObject()
            .put("username", username)
            .put("password", password)
            .put("config", config)
            .put("agent", agent)
            .put("account", account)
            .put("checked_at", checkedAt)

    /**
     * Returns null for unknown paths. Logout returns a fixed answer and changes no state.
     */
    fun handle(path: String, body: JSONObject, connection: ((HttpURLConnection?) -> Unit)?): String? {
        return when (path) {
            "/api/session" -> session(connection)
            "/api/logout" -> "{\"ok\":true}"
            "/api/maintenance" -> {
                val data = JSONObject(panel(path, JSONObject().put("server_id", serverId), ""))
                // Stores the panel's maintenance data in the live config, so later replies include
                // it until the next config refresh replaces config.
                config.put("maintenance", data)
                data.toString()
            }
            "/api/sports/calendar" ->
                panel("/api/client/sports/calendar", body, config.optString("client_token"))
            "/api/catalog" -> {
                val action = body.optString("action")
                // A missing action reads as "" and fails this check with 400.
                if (action !in setOf(
                        "get_live_categories",
                        "get_live_streams",
                        "get_vod_categories",
                        "get_vod_streams",
                        "get_series_categories",
                        "get_series",
                        "get_series_info",
                        "get_vod_info",
                        "get_short_epg",
                    )
                ) throw BackendError(400, "Action invalide.")
                val extra = JSONObject()
                // Only id keys present in the body are forwarded, each checked as digits. Any
                // other body keys are dropped.
                for (key in listOf("category_id", "series_id", "vod_id", "stream_id")) {
                    if (body.has(key)) extra.put(key, numeric(body.optString(key)))
                }
                if (action == "get_short_epg") extra.put("limit", "12")
                api(action, extra, connection)
            }
            "/api/metadata" -> {
                val movie = body.optString("kind") == "movie"
                // Any kind other than movie or series is rejected. movie_data is returned only for
                // movies, and series get an empty object.
                if (body.optString("kind") !in setOf("movie", "series")) {
                    throw BackendError(400, "Type invalide.")
                }
                val action = if (movie) "get_vod_info" else "get_series_info"
                val key = if (movie) "vod_id" else "series_id"
                val data = objectData(
                    api(action, JSONObject().put(key, numeric(body.optString("id"))), connection),
                )
                JSONObject()
                    .put("info", data.optJSONObject("info") ?: JSONObject())
                    .put("movie_data", if (movie) data.optJSONObject("movie_data") ?: JSONObject() else JSONObject())
                    .toString()
            }
            "/api/guide" -> JSONObject()
                .put("events", guide(numeric(body.optString("stream_id")), connection))
                .toString()
            "/api/play" -> play(body)
            "/api/replay" -> replay(body, connection)
            else -> null
        }
    }

    /**
     * URLEncoder turns a space into "+" and a literal "+" into "%2B", so the replace only affects
     * spaces: "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun play(body: JSONObject): String {
        val kind = body.optString("kind")
        if (kind !in setOf("live", "movie", "series")) {
            throw BackendError(400, "Lecture invalide.")
        }
        val id = numeric(body.optString("id"))
        // Defaults to ts for live and mp4 otherwise. The client may override this.
        var extension = body.optString("extension", if (kind == "live") "ts" else "mp4")
        if (kind == "live") {
            // For live streams, m3u8 replaces even an extension sent by the client whenever the
            // account lists it among allowed_output_formats.
            val formats = account
                .optJSONObject("user_info")
                ?.optJSONArray("allowed_output_formats")
            if (formats != null &&
                (0 until formats.length()).any { formats.optString(it) == "m3u8" }
            ) {
                // Le direct passe en M3U8 dès que le compte l'autorise.
                extension = "m3u8"
            }
        }
        // 1 to 8 letters or digits: "m3u8" passes, while "../x" and "" give 400.
        if (!extension.matches(Regex("[a-zA-Z0-9]{1,8}"))) {
            throw BackendError(400, "Format de lecture invalide.")
        }
        return JSONObject()
            .put("url", base() + "/$kind/" + encode(username) + "/" + encode(password) + "/$id.$extension")
            .put("user_agent", agent)
            .toString()
    }

    /**
     * Tries base64 only when the length is a multiple of 4 and every character fits the alphabet.
     * Plain titles that meet both conditions are also tried, and the decoded text is kept only if
     * the bytes are valid UTF-8; otherwise the input is returned.
     */
    private fun decoded(value: String): String {
        if (value.isBlank() || value.length % 4 != 0 ||
            !value.matches(Regex("[A-Za-z0-9+/]*={0,2}"))
        ) return value
        return runCatching {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(Base64.decode(value, Base64.DEFAULT)))
                .toString()
        }.getOrDefault(value)
    }

    private fun stamp(row: JSONObject, key: String, fallback: String): Long {
        // A positive numeric field wins. Values above 100,000,000,000 are treated as milliseconds,
        // so 1,700,000,000,000 becomes 1,700,000,000.
        row.optString(key).toLongOrNull()?.takeIf { it > 0 }?.let {
            return if (it > 100_000_000_000L) it / 1000 else it
        }
        val raw = row.optString(fallback)
        // Otherwise the text is parsed as "yyyy-MM-dd HH:mm:ss" in the account timezone,
        // defaulting to UTC. An invalid zone or format falls through to an ISO instant, and then
        // to 0, which guide drops.
        return runCatching {
            LocalDateTime.parse(raw, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .atZone(
                    ZoneId.of(
                        ProviderAccount.summary(account).optString("timezone", "UTC"),
                    ),
                )
                .toEpochSecond()
        }.getOrElse {
            runCatching { Instant.parse(raw).epochSecond }.getOrDefault(0L)
        }
    }

    /**
     * Asks for the full table first. Only 401 and 499 propagate, and other errors switch to the
     * short EPG with a limit of 12. A table without epg_listings triggers one short-EPG request.
     * If listings are still missing, the result is 502.
     */
    private fun guide(id: String, connection: ((HttpURLConnection?) -> Unit)?): JSONArray {
        var shortFallback = false
        var data = try {
            objectData(api("get_simple_data_table", JSONObject().put("stream_id", id), connection))
        } catch (error: BackendError) {
            if (error.status in setOf(401, 499)) throw error
            shortFallback = true
            objectData(
                api(
                    "get_short_epg",
                    JSONObject().put("stream_id", id).put("limit", "12"),
                    connection,
                ),
            )
        }
        if (data.optJSONArray("epg_listings") == null && !shortFallback) {
            data = objectData(
                api("get_short_epg", JSONObject().put("stream_id", id).put("limit", "12"), connection),
            )
        }
        val rows = data.optJSONArray("epg_listings")
            ?: throw BackendError(502, "Guide indisponible.")
        val events = ArrayList<JSONObject>()
        val now = Instant.now().epochSecond
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val start = stamp(row, "start_timestamp", "start")
            val end = stamp(row, "stop_timestamp", "end")
            // Drops rows whose times could not be read (0) or whose end is not after their start.
            if (start <= 0 || end <= start) continue
            // The id combines provider id and start, so a provider id repeated across airings
            // still gives distinct ids. A blank provider id falls back to the start value.
            val providerId = row.optString("id").ifBlank { start.toString() }
            events.add(
                JSONObject()
                    .put("id", "$providerId@$start")
                    .put("provider_id", providerId)
                    .put("start", start)
                    .put("end", end)
                    .put("title", decoded(row.optString("title")))
                    .put("synopsis", decoded(row.optString("description")))
                    .put("replay_available", row.optString("has_archive") == "1" &&
                        end <= now && end - start <= 24L * 3600)
            )
        }
        // On conserve les derniers événements, c'est-à-dire l'horizon le plus
        // élevé offert par le fournisseur.
        return JSONArray(events.sortedBy { it.optLong("start") }.takeLast(1_000))
    }

    private fun replay(body: JSONObject, connection: ((HttpURLConnection?) -> Unit)?): String {
        val id = numeric(body.optString("stream_id"))
        // The guide is fetched again so the event and its replay flag are checked against current
        // provider data.
        val events = guide(id, connection)
        val eventId = body.optString("event_id")
        val expectedStart = body.optLong("event_start", 0)
        val matches = (0 until events.length())
            .map { events.getJSONObject(it) }
            .filter { event ->
                (event.optString("id") == eventId || event.optString("provider_id") == eventId) &&
                    (expectedStart == 0L || event.optLong("start") == expectedStart)
            }
        // Zero matches and several matches both fail. A provider id shared by two airings with
        // event_start 0 gives two matches, and therefore 400.
        val event = matches.singleOrNull()
        if (event == null || !event.optBoolean("replay_available")) {
            throw BackendError(400, "Replay indisponible pour ce programme. Actualisez le guide.")
        }
        val start = event.getLong("start")
        // Minutes rounded up: 3,601 s gives (3601 + 59) / 60 = 61.
        val duration = (event.getLong("end") - start + 59) / 60
        val timezone = ZoneId.of(ProviderAccount.summary(account).optString("timezone", "UTC"))
        // The start is formatted in the account timezone, because the path takes a local
        // "yyyy-MM-dd:HH-mm" time.
        val time = Instant.ofEpochSecond(start).atZone(timezone)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm"))
        return JSONObject()
            .put("url", base() + "/timeshift/" + encode(username) + "/" + encode(password) + "/$duration/$time/$id.ts")
            .put("user_agent", agent)
            .toString()
    }

    /**
     * Uses the instance's appToken and a non-stale subscription summary.
     */
    fun loginReply(): String = reply().toString()

    companion object {
        fun login(
            body: JSONObject,
            panel: (String, JSONObject, String) -> String,
            transport: ((String, String, Boolean, ((HttpURLConnection?) -> Unit)?) -> String)? = null,
            connection: ((HttpURLConnection?) -> Unit)? = null,
        ): DirectSession {
            val serverId = body.optString("server_id")
            // The server id must be digits. The username is trimmed, but the password is used
            // exactly as typed.
            if (!serverId.matches(Regex("[0-9]+"))) {
                throw BackendError(400, "Choisissez votre gamme.")
            }
            val username = body.optString("username").trim()
            val password = body.optString("password")
            if (username.isBlank() || password.isEmpty()) {
                throw BackendError(400, "Renseignez vos identifiants.")
            }
            val config = try {
                JSONObject(
                    panel("/api/client/connection", JSONObject().put("server_id", serverId), ""),
                )
            } catch (error: BackendError) {
                // Panel 401, 404 or 405 errors whose message lacks "Gamme" become a 503 asking for
                // a panel update. Messages that contain it pass through unchanged.
                if (error.status in setOf(401, 404, 405) &&
                    error.message.orEmpty().contains("Gamme").not()
                ) {
                    throw BackendError(503, "Mettez le panel à jour avec le correctif de connexion directe.")
                }
                throw error
            }
            if (config.getString("server_id") != serverId) {
                throw BackendError(401, "Gamme invalide.")
            }
            val direct = DirectSession(
                username,
                password,
                config,
                panel,
                transport ?: ProviderHttp()::read,
            )
            // Valide l'URL d'abonnement avant toute requête envoyée au fournisseur.
            direct.base()
            // Set before authenticating so that a session call within 30 s reuses this config
            // instead of asking the panel again.
            direct.configAt = System.currentTimeMillis()
            try {
                direct.authenticate(connection, fallback = true)
            } catch (error: BackendError) {
                val maintenance = config.optJSONObject("maintenance")
                // Any failure except 499 is replaced by a 503 carrying the server name and message
                // while the config marks maintenance as active.
                if (error.status != 499 &&
                    maintenance?.optBoolean("active") == true
                ) {
                    throw BackendError(
                        503,
                        "Maintenance · ${config.optString("server_name")} : " +
                            maintenance.optString("message", "Maintenance en cours."),
                    )
                }
                throw error
            }
            return direct
        }

        fun restore(
            data: JSONObject,
            panel: (String, JSONObject, String) -> String,
            transport: ((String, String, Boolean, ((HttpURLConnection?) -> Unit)?) -> String)? = null,
        ): DirectSession {
            // Makes no network call. base() rejects a bad stored address, checkedAt 0 makes the
            // first session authenticate with agent fallback, and configAt 0 makes it refresh the
            // config first.
            return DirectSession(
                data.getString("username"),
                data.getString("password"),
                data.getJSONObject("config"),
                panel,
                transport ?: ProviderHttp()::read,
            ).apply {
                base() // vérifie l'adresse enregistrée sur l'appareil.
                agent = NetworkIdentity.effective(data.optString("agent"))
                account = data.optJSONObject("account") ?: JSONObject()
                checkedAt = 0L
            }
        }
    }
}
