/*
 * Sends JSON POST requests to a backend panel and keeps the session state that replies carry:
 * server id, maintenance, subscription, user agent and route revision. Login always goes through
 * DirectSession.login. Other paths are offered first to the stored direct session and fall back to
 * panelRequest with the stored token only when it returns null. The direct session reaches the
 * panel through the panel lambda with its own bearer. All fields are shared volatile singletons,
 * and clear resets every one of them.
 */
package com.torlanor.player

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

object BackendClient {
    private const val DEFAULT_USER_AGENT = NetworkIdentity.DEFAULT
    /**
     * The property is read on every access, so a change applies to the next request, and trailing
     * slashes are stripped so paths that start with '/' join cleanly.
     */
    private val endpoint get() = System.getProperty("torlanor.backend", "http://203.0.113.10/MIIPTVPLAYERV1/index.php").trimEnd('/')

    @Volatile
    private var direct: DirectSession? = null

    /** Requête au panel avec un jeton explicite, transmise à la session directe. */
    private val panel: (String, JSONObject, String) -> String = { path, body, bearer ->
        panelRequest(path, body, null, bearer)
    }

    /** Sauvegarde la session directe et son état interne. */
    fun exportDirect(): JSONObject? = direct?.snapshot()

    /** Restaure une session directe sauvegardée. */
    fun restoreDirect(data: JSONObject?) {
        // A snapshot that fails to restore leaves no direct session instead of throwing; a
        // restored one has its saved login reply reapplied to refresh the state fields.
        direct = data?.let { runCatching { DirectSession.restore(it, panel) }.getOrNull() }
        direct?.let { applySession(JSONObject(it.loginReply())) }
    }

    @Volatile
    var serverId: String = ""

    @Volatile
    var maintenance: JSONObject = JSONObject()

    @Volatile
    var token: String = ""

    @Volatile
    var revision: String = ""

    @Volatile
    var subscription: JSONObject = JSONObject()

    @Volatile
    var userAgent: String = DEFAULT_USER_AGENT

    private fun applySession(data: JSONObject) {
        serverId = data.optString("server_id", serverId)
        maintenance = data.optJSONObject("maintenance") ?: maintenance
        // Unlike serverId and maintenance, subscription falls back to empty when the reply omits
        // it, and revision changes only on a non-empty route_revision.
        subscription = data.optJSONObject("subscription") ?: JSONObject()
        userAgent = NetworkIdentity.effective(
            data.optString("user_agent", DEFAULT_USER_AGENT),
        )
        data.optString("route_revision").takeIf { it.isNotEmpty() }?.let { revision = it }
    }

    /**
     * Only the endpoint's part before '?' is tested. Example: endpoint ".../index.php" with path
     * "/api/items?page=2" gives ".../index.php?r=%2Fapi%2Fitems&page=2", while a non-php endpoint
     * simply gets the path appended.
     */
    fun endpoint(path: String): String = if (endpoint.substringBefore('?').endsWith(".php", true)) {
        val route = path.substringBefore('?')
        val query = path.substringAfter('?', "")
        endpoint + "?r=" + URLEncoder.encode(route, "UTF-8") +
            if (query.isEmpty()) "" else "&$query"
    } else {
        endpoint + path
    }

    fun request(
        path: String,
        body: JSONObject = JSONObject(),
        connection: ((HttpURLConnection?) -> Unit)? = null,
    ): String {
        if (path == "/api/login") {
            val candidate = DirectSession.login(body, panel, connection = connection)
            // The new session replaces any previous one only after login returns; if login throws,
            // direct is left as it was.
            direct = candidate
            val raw = candidate.loginReply()
            return raw.also { applySession(JSONObject(it)) }
        }
        // A null from handle means the direct session does not serve this path.
        direct?.handle(path, body, connection)?.let { raw ->
            if (path == "/api/session") applySession(JSONObject(raw))
            if (path == "/api/maintenance") maintenance = JSONObject(raw)
            return raw
        }
        return panelRequest(path, body, connection, token)
    }

    private fun panelRequest(
        path: String,
        body: JSONObject,
        connection: ((HttpURLConnection?) -> Unit)? = null,
        requestToken: String,
    ): String {
        val c = (URL(endpoint(path)).openConnection() as HttpURLConnection)
        // The callback gets the connection before any setup and null in the finally block once it
        // is disconnected.
        connection?.invoke(c)
        try {
            c.requestMethod = "POST"
            c.connectTimeout = 12_000
            c.readTimeout = 180_000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("User-Agent", userAgent)
            if (requestToken.isNotEmpty()) {
                c.setRequestProperty("Authorization", "Bearer $requestToken")
                c.setRequestProperty("X-TORLANOR-Session", requestToken)
            }
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = c.responseCode
            // Failed replies are read from errorStream, and a missing stream yields "{}".
            val raw = (if (code < 400) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            if (code >= 400) {
                // The message is the body's "error" field, or the generic text when the body is
                // not JSON or the field is blank.
                throw BackendError(
                    code,
                    runCatching { JSONObject(raw).optString("error") }
                        .getOrDefault("").ifBlank {
                            "Le panel répond HTTP $code. Réessayez."
                        },
                )
            }
            if (raw.isBlank()) throw BackendError(502, "Le panel renvoie une réponse vide.")
            // State is updated only when the call used the stored token, so panel calls made by
            // the direct session with its own bearer leave this client's fields untouched.
            c.getHeaderField("X-TORLANOR-Route")?.takeIf { it.isNotBlank() && requestToken == token }
                ?.let { revision = it }
            if ((path == "/api/login" || path == "/api/session") && requestToken == token) {
                JSONObject(raw).let { data ->
                    serverId = data.optString("server_id", serverId)
                    maintenance = data.optJSONObject("maintenance") ?: maintenance
                    subscription = data.optJSONObject("subscription") ?: JSONObject()
                    userAgent = NetworkIdentity.effective(
                        data.optString("user_agent", DEFAULT_USER_AGENT),
                    )
                }
            }
            // A maintenance query aimed at a specific server_id does not replace the global
            // maintenance state.
            if (path == "/api/maintenance" && !body.has("server_id") && requestToken == token) {
                maintenance = JSONObject(raw)
                serverId = maintenance.optString("server_id", serverId)
            }
            return raw
        } finally {
            c.disconnect(); connection?.invoke(null)
        }
    }

    fun maintenanceText(): String = if (maintenance.optBoolean("active")) {
        "Maintenance · ${maintenance.optString("server_name")} : " +
            maintenance.optString("message")
    } else ""

    /**
     * An active maintenance message takes priority over the caller's fallback.
     */
    fun errorText(fallback: String): String = maintenanceText().ifBlank { fallback }

    fun clear() {
        token = ""; serverId = ""; revision = ""; maintenance = JSONObject()
        subscription = JSONObject(); userAgent = DEFAULT_USER_AGENT; direct = null
    }
}
