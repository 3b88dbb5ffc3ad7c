/*
 * Reads a provider's login response. active decides whether the account may be used, summary
 * condenses the expiry and server timezone into a small JSON object, and agents builds an ordered
 * list of user-agent strings to try.
 */
package com.torlanor.player

import android.os.Build
import org.json.JSONObject
import java.time.ZoneId
import java.util.Locale

object ProviderAccount {
    fun active(data: JSONObject): Boolean {
        val user =
            data.optJSONObject("user_info")
                ?: throw BackendError(502, "Réponse de connexion du fournisseur incompatible.")
        val authentication = user.optString("auth").trim().lowercase(Locale.ROOT)
        val status = user.optString("status").takeUnless { it == "null" }.orEmpty().trim()
        // Example: auth "TRUE" with status "active" passes, while auth "1" with status "Expired"
        // fails. A missing status, or the literal "null", counts as active.
        return (authentication == "1" || authentication == "true") &&
            (status.isBlank() || status.equals("Active", true))
    }

    fun summary(
        data: JSONObject,
        stale: Boolean = false,
    ): JSONObject {
        val user = data.optJSONObject("user_info") ?: JSONObject()
        val rawTimezone = data.optJSONObject("server_info")?.optString("timezone").orEmpty()
        // An empty or unparsable timezone falls back to UTC.
        val timezone =
            try {
                ZoneId.of(rawTimezone).id
            } catch (_: Throwable) {
                "UTC"
            }
        val result =
            JSONObject()
                .put("expiry_state", "unknown")
                .put("expires_at", JSONObject.NULL)
                .put("timezone", timezone)
                .put("stale", stale)
        if (user.has("exp_date")) {
            val raw = user.optString("exp_date")
            val timestamp = raw.toLongOrNull()
            // "", "null" and "0" mean unlimited. A number inside the accepted range becomes dated,
            // with its expires_at set. Anything else, including negatives, stays unknown.
            when {
                raw in listOf("", "null", "0") -> result.put("expiry_state", "unlimited")
                timestamp != null && timestamp in 1..4_102_444_800L ->
                    result
                        .put("expiry_state", "dated")
                        .put("expires_at", timestamp)
            }
        }
        return result
    }

    fun agents(
        config: JSONObject,
        remembered: String = "",
    ): List<String> {
        val primary = NetworkIdentity.effective(config.optString("user_agent"))
        // A custom agent is used alone, with no fallbacks.
        if (config.optBoolean("custom_user_agent")) return listOf(primary)
        return listOf(
            remembered,
            primary,
            System.getProperty("http.agent").orEmpty(),
            "Dalvik/2.1.0 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID})",
            "okhttp/4.12.0",
        ).filter { it.isNotBlank() }
            .map(NetworkIdentity::effective)
            .distinct()
            .take(4)
    }
}
