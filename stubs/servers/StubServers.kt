/*
 * Stand-in for the two servers that Torlanor Player talks to and that can't be had here: the panel
 * (BackendClient's endpoint, a PHP front controller that takes the route as ?r=/route, with the
 * connection test's routes) and the Xtream-style IPTV provider that the panel names. One JDK
 * HttpServer on 127.0.0.1, port chosen at start, answering from data.json beside this file: it
 * checks credentials and tokens, filters by category and id, lays the guide around the current
 * time and counts bytes. Stream addresses answer with the small JSON media description that the
 * LibVLC stand-in (stubs/libvlc) plays.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StubServers(
    dataFile: File = File(System.getProperty("torlanor.stubs", "stubs/servers"), "data.json"),
) : AutoCloseable {
    private class Reply(val status: Int, val length: Long, val type: String, val write: (OutputStream) -> Unit)

    private val data = JSONObject(dataFile.readText())
    private val account = data.getJSONObject("account")
    private val diagnostics = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"
    val endpoint get() = "$base/panel/index.php"
    private val provider get() = "$base/provider"

    init {
        System.setProperty("java.awt.headless", "true")
        server.createContext("/panel/") { answer(it, ::panel) }
        server.createContext("/provider/") { answer(it, ::provider) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** Points BackendClient's endpoint setting at this machine. */
    fun install(): StubServers = apply { System.setProperty("torlanor.backend", endpoint) }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange, route: (HttpExchange) -> Reply) {
        val reply = try {
            route(exchange)
        } catch (error: Exception) {
            json(JSONObject().put("error", error.message ?: "Erreur du serveur."), 500)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.length == 0L) -1 else reply.length)
        exchange.responseBody.use { reply.write(it) }
    }

    private fun json(value: Any, status: Int = 200): Reply = bytes(value.toString().toByteArray(), "application/json", status)

    private fun bytes(body: ByteArray, type: String, status: Int = 200) = Reply(status, body.size.toLong(), type) { it.write(body) }

    private fun error(status: Int, message: String) = json(JSONObject().put("error", message), status)

    private fun query(exchange: HttpExchange): Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { '=' in it }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")

    private fun list(key: String) = data.getJSONArray(key).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    private fun range(id: String) = list("ranges").firstOrNull { it.getString("server_id") == id }

    // ---- The panel ----

    private fun panel(exchange: HttpExchange): Reply {
        val query = query(exchange)
        val raw = exchange.requestBody.use { it.readBytes() }
        val body = runCatching { JSONObject(String(raw)) }.getOrDefault(JSONObject())
        val token = exchange.requestHeaders.getFirst("X-TORLANOR-Diagnostic").orEmpty()
        return when (query["r"]) {
            "/api/client/servers" -> json(JSONArray(list("ranges").map {
                JSONObject().put("server_id", it.getString("server_id")).put("server_name", it.getString("server_name"))
            }))
            "/api/client/connection" -> {
                val range = range(body.optString("server_id"))
                    ?: return error(404, "Gamme ${body.optString("server_id")} inconnue.")
                json(JSONObject(range.toString()).put("url", provider))
            }
            "/api/maintenance" -> range(body.optString("server_id"))?.let { json(it.getJSONObject("maintenance")) }
                ?: error(404, "Gamme ${body.optString("server_id")} inconnue.")
            "/api/client/sports/calendar" -> calendar(exchange, body)
            "/health" -> json(JSONObject().put("ok", true))
            "/diagnostics/start" -> json(JSONObject().put("token", UUID.randomUUID().toString().also { diagnostics += it }))
            "/diagnostics/download" -> {
                if (token !in diagnostics) return error(403, "Jeton de diagnostic refusé.")
                val size = query["bytes"]?.toLongOrNull()?.coerceIn(0L, 64L * 1024 * 1024) ?: 0L
                Reply(200, size, "application/octet-stream") { output ->
                    val block = ByteArray(65_536)
                    var left = size
                    while (left > 0) {
                        val count = minOf(left, block.size.toLong()).toInt()
                        output.write(block, 0, count)
                        left -= count
                    }
                }
            }
            "/diagnostics/upload" -> if (token in diagnostics) json(JSONObject().put("received", raw.size))
                else error(403, "Jeton de diagnostic refusé.")
            "/diagnostics/finish" -> json(JSONObject().put("ok", diagnostics.remove(token)))
            else -> error(404, "Route inconnue.")
        }
    }

    private fun calendar(exchange: HttpExchange, body: JSONObject): Reply {
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (list("ranges").none { it.getString("client_token") == bearer }) return error(401, "Jeton client refusé.")
        val date = LocalDate.parse(body.getString("date"))
        val zone = ZoneId.of(body.optString("timezone", "UTC"))
        return json(JSONObject().put("events", JSONArray(list("sports_calendar").map { event ->
            JSONObject().put("id", event.getString("id")).put("title", event.getString("title"))
                .put("sport", event.getString("sport")).put("broadcasts", event.getJSONArray("broadcasts"))
                .put("start", date.atTime(LocalTime.parse(event.getString("time"))).atZone(zone).toEpochSecond())
        })))
    }

    // ---- The provider ----

    private fun credentials(username: String?, password: String?) =
        username == account.getString("username") && password == account.getString("password")

    private fun provider(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.removePrefix("/provider")
        val query = query(exchange)
        if (path == "/player_api.php") {
            return if (credentials(query["username"], query["password"])) json(api(query))
            else json(JSONObject().put("user_info", JSONObject().put("auth", 0)))
        }
        if (path.startsWith("/images/")) return image(path.substringAfterLast('/').substringBefore('.'))
        // Every trailer path gets the same 90-second description with one audio and one subtitle
        // track, whatever file it names, while a real host serves that file.
        if (path.startsWith("/trailers/")) return description(90_000, listOf("English"), listOf("Français"))
        val parts = path.trim('/').split('/').map(::decode)
        if (parts.size < 4 || !credentials(parts[1], parts[2])) return error(401, "Identifiants refusés.")
        val id = parts.last().substringBefore('.')
        val media = when (parts[0]) {
            "live" -> list("live_streams").firstOrNull { it.getString("stream_id") == id }
                ?.let { description(0, strings(it.optJSONArray("audio")), emptyList()) }
            "timeshift" -> list("live_streams").firstOrNull { it.getString("stream_id") == id && it.optInt("tv_archive") == 1 }
                ?.let { description(parts[3].toLong() * 60_000, strings(it.optJSONArray("audio")), emptyList()) }
            "movie" -> list("vod_streams").firstOrNull { it.getString("stream_id") == id }?.getJSONObject("media")
                ?.let { description(it.getLong("length"), strings(it.optJSONArray("audio")), strings(it.optJSONArray("subtitles"))) }
            "series" -> list("series").firstNotNullOfOrNull { show ->
                episodes(show).firstOrNull { it.getString("id") == id }?.let { episode ->
                    val media = show.getJSONObject("media")
                    description(episode.getLong("length"), strings(media.optJSONArray("audio")), strings(media.optJSONArray("subtitles")))
                }
            }
            else -> null
        }
        return media ?: error(404, "Flux introuvable.")
    }

    private fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

    private fun description(length: Long, audio: List<String>, subtitles: List<String>) =
        json(JSONObject().put("length", length).put("audio", JSONArray(audio)).put("subtitles", JSONArray(subtitles)))

    private fun episodes(show: JSONObject): List<JSONObject> {
        val seasons = show.getJSONObject("episodes")
        return seasons.keys().asSequence().flatMap { season ->
            seasons.getJSONArray(season).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        }.toList()
    }

    /** Addresses in the data are relative to the provider; the app receives them whole. */
    private fun absolute(item: JSONObject): JSONObject = JSONObject(item.toString()).apply {
        keys().asSequence().toList().forEach { key ->
            val value = opt(key)
            if (value is String && (value.startsWith("/images/") || value.startsWith("/trailers/"))) put(key, provider + value)
        }
    }

    private fun listing(key: String, category: String?, vararg hidden: String) = JSONArray(list(key)
        .filter { category == null || it.getString("category_id") == category }
        .map { item -> absolute(item).apply { hidden.forEach(::remove) } })

    private fun api(query: Map<String, String>): Any {
        val category = query["category_id"]
        return when (query["action"]) {
            null -> JSONObject()
                .put("user_info", JSONObject().put("username", account.getString("username")).put("auth", 1)
                    .put("status", account.getString("status"))
                    .put("exp_date", (System.currentTimeMillis() / 1000 + account.getLong("exp_days") * 86_400).toString())
                    .put("allowed_output_formats", account.getJSONArray("allowed_output_formats")))
                .put("server_info", JSONObject().put("timezone", account.getString("timezone")))
            "get_live_categories", "get_vod_categories", "get_series_categories" ->
                data.getJSONArray(query.getValue("action").removePrefix("get_"))
            "get_live_streams" -> listing("live_streams", category, "programmes", "audio")
            "get_vod_streams" -> listing("vod_streams", category, "info", "media")
            "get_series" -> listing("series", category, "info", "media", "episodes")
            "get_vod_info" -> list("vod_streams").firstOrNull { it.getString("stream_id") == query["vod_id"] }?.let { movie ->
                JSONObject().put("info", absolute(movie.getJSONObject("info")).put("cover_big", provider + movie.getString("stream_icon")))
                    .put("movie_data", JSONObject().put("stream_id", movie.getString("stream_id")).put("name", movie.getString("name"))
                        .put("container_extension", movie.getString("container_extension")))
            } ?: JSONObject()
            "get_series_info" -> list("series").firstOrNull { it.getString("series_id") == query["series_id"] }?.let { show ->
                JSONObject().put("info", absolute(show.getJSONObject("info")).put("cover", provider + show.getString("cover")))
                    .put("episodes", show.getJSONObject("episodes"))
            } ?: JSONObject()
            "get_short_epg", "get_simple_data_table" -> JSONObject().put("epg_listings", guide(query))
            else -> JSONObject()
        }
    }

    /**
     * Each channel's programmes follow one another, an hour each, from two hours before the
     * current hour to four hours after it; the short guide leaves out the finished ones.
     */
    private fun guide(query: Map<String, String>): JSONArray {
        val channel = list("live_streams").firstOrNull { it.getString("stream_id") == query["stream_id"] } ?: return JSONArray()
        val titles = strings(channel.getJSONArray("programmes"))
        val now = System.currentTimeMillis() / 1000
        val first = now / 3600 * 3600 - 2 * 3600
        val short = query["action"] == "get_short_epg"
        val base64 = Base64.getEncoder()
        return JSONArray((0 until 6).map { slot ->
            val start = first + slot * 3600
            val title = titles[slot % titles.size]
            JSONObject().put("id", "${channel.getString("stream_id")}$slot")
                .put("title", base64.encodeToString(title.toByteArray()))
                .put("description", base64.encodeToString("$title, sur ${channel.getString("name")}.".toByteArray()))
                .put("start_timestamp", start.toString()).put("stop_timestamp", (start + 3600).toString())
                .put("has_archive", if (start + 3600 <= now && channel.optInt("tv_archive") == 1) 1 else 0)
        }.filter { !short || it.getString("stop_timestamp").toLong() > now }.take(query["limit"]?.toIntOrNull() ?: 6))
    }

    /** A small image of one colour, drawn from its name. */
    private fun image(name: String): Reply {
        val picture = BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply {
            color = Color.getHSBColor((name.hashCode() and 0xFFFF) / 65_535f, 0.55f, 0.8f)
            fillRect(0, 0, 40, 60)
            dispose()
        }
        return bytes(ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray(), "image/png")
    }
}
