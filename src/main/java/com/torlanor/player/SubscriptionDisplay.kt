/*
 * Turns subscription JSON into one French status line: unlimited, end not provided, expired on a
 * date, or ending on a date. A "to confirm" suffix is added when stale is set.
 */
package com.torlanor.player

import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

internal object SubscriptionDisplay {
    fun text(data: JSONObject, now: Long = System.currentTimeMillis()): String {
        val state = data.optString("expiry_state")
        if (state == "unlimited") return "Abonnement sans date de fin" + if (data.optBoolean("stale")) " · à confirmer" else ""
        val expiry = data.optLong("expires_at", 0L)
        // expires_at is in seconds. Zero, a negative value or a value above the fixed upper bound
        // is treated as not provided.
        if (state != "dated" || expiry <= 0L || expiry > 4102444800L) {
            return "Fin d’abonnement : non communiquée"
        }
        // A missing timezone means UTC. An invalid id falls back to the device zone.
        val zone = try {
            TimeZone.getTimeZone(ZoneId.of(data.optString("timezone", "UTC")))
        }
        catch (e: Exception) { TimeZone.getDefault() }
        val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).apply { timeZone = zone }
        val date = formatter.format(Date(expiry * 1000))
        return (if (expiry * 1000 <= now) "Abonnement expiré le " else "Fin d’abonnement : ") +
            date + if (data.optBoolean("stale")) " · à confirmer" else ""
    }
}
