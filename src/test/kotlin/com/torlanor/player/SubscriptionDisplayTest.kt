/*
 * Checks the French subscription-end text built from a JSON state, with now fixed so that each
 * expiry is judged against a known moment.
 */
package com.torlanor.player

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class SubscriptionDisplayTest {
    private fun text(state: String, expiry: Long? = null, zone: String? = null, stale: Boolean = false) = SubscriptionDisplay.text(
        JSONObject().put("expiry_state", state).put("stale", stale).apply {
            expiry?.let { put("expires_at", it) }
            zone?.let { put("timezone", it) }
        },
        now = 1_800_000_000_000L,
    )

    @Test fun wordsTheEndOfTheSubscription() {
        assertEquals("Abonnement sans date de fin · à confirmer", text("unlimited", stale = true))
        assertEquals("Fin d’abonnement : non communiquée", text("unknown", 1_900_000_000))
        // An expiry this far off is expected to read as not communicated, like the unknown state.
        assertEquals("Fin d’abonnement : non communiquée", text("dated", 4_102_444_801))
        assertEquals("Fin d’abonnement : 17/03/2030", text("dated", 1_900_000_000))
        // An expiry equal to now already counts as expired.
        assertEquals("Abonnement expiré le 15/01/2027 · à confirmer", text("dated", 1_800_000_000, stale = true))
        // The same instant falls on a different day depending on the timezone field.
        assertEquals("Fin d’abonnement : 01/01/2030", text("dated", 1_893_456_000 - 1, "Asia/Tokyo"))
        assertEquals("Fin d’abonnement : 31/12/2029", text("dated", 1_893_456_000 - 1, "UTC"))
    }
}
