/*
 * Checks how ProviderAccount reads the user_info object of a provider reply. It decides whether
 * the account is active, summarises the expiry and time zone, and orders the user agents to try.
 * Inputs are built with the user helper.
 */
package com.torlanor.player

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderAccountTest {
    /**
     * Wraps the given pairs in a user_info object, the shape that every ProviderAccount call here
     * reads.
     */
    private fun user(vararg pairs: Pair<String, Any>) = JSONObject().put("user_info", JSONObject().apply { pairs.forEach { put(it.first, it.second) } })

    @Test fun activeNeedsAuthenticationAndAnActiveStatus() {
        // A numeric auth of 1 is enough on its own, because a missing status does not block it.
        assertTrue(ProviderAccount.active(user("auth" to 1)))
        // Auth is accepted after trimming and regardless of case, as with " TRUE ".
        assertTrue(ProviderAccount.active(user("auth" to " TRUE ", "status" to "active")))
        // The text "null" as status counts the same as having no status.
        assertTrue(ProviderAccount.active(user("auth" to "1", "status" to "null")))
        assertFalse(ProviderAccount.active(user("auth" to 0, "status" to "Active")))
        assertFalse(ProviderAccount.active(user("auth" to 1, "status" to "Expired")))
        // With no user_info the call throws a BackendError with status 502 rather than returning
        // false.
        assertEquals(502, runCatching { ProviderAccount.active(JSONObject()) }.exceptionOrNull().let { (it as BackendError).status })
    }

    @Test fun summaryWordsTheExpiryAndTheZone() {
        // Pairs the summary's expiry_state with its expires_at, which is JSONObject.NULL when
        // there is no date.
        val summary = { data: JSONObject -> ProviderAccount.summary(data).let { it.getString("expiry_state") to it.opt("expires_at") } }
        assertEquals("unknown" to JSONObject.NULL, summary(user()))
        // The text "null" as exp_date means the account never expires. A readable seconds value is
        // kept as a Long under "dated".
        assertEquals("unlimited" to JSONObject.NULL, summary(user("exp_date" to "null")))
        assertEquals("dated" to 1_800_000_000L, summary(user("exp_date" to "1800000000")))
        // This larger exp_date is refused and reported as unknown, with no date.
        assertEquals("unknown" to JSONObject.NULL, summary(user("exp_date" to "4102444801")))
        val zoned = user().put("server_info", JSONObject().put("timezone", "Europe/Paris"))
        assertEquals("Europe/Paris", ProviderAccount.summary(zoned).getString("timezone"))
        // A zone id that Java does not know falls back to "UTC".
        assertEquals("UTC", ProviderAccount.summary(user().put("server_info", JSONObject().put("timezone", "Mars/Olympus"))).getString("timezone"))
        assertTrue(ProviderAccount.summary(user(), stale = true).getBoolean("stale"))
    }

    @Test fun agentsTryRememberedThenConfiguredWithoutDuplicates() {
        val config = JSONObject().put("user_agent", "Lecteur/2")
        // The remembered agent comes first, with no repeats. The list has at most four entries and
        // includes a Dalvik one.
        val agents = ProviderAccount.agents(config, "Lecteur/2")
        assertEquals("Lecteur/2", agents.first())
        assertEquals(agents.distinct(), agents)
        assertTrue(agents.size <= 4 && agents.any { it.startsWith("Dalvik/2.1.0") })
        // With custom_user_agent set, only the configured agent is used and the remembered
        // "Autre/1" is ignored.
        assertEquals(listOf("Lecteur/2"), ProviderAccount.agents(config.put("custom_user_agent", true), "Autre/1"))
    }
}
