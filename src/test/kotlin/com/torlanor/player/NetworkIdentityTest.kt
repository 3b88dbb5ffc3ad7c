/*
 * Checks user agents: trimmed values pass, while null, blank, tab, non-ASCII or over-512-character
 * values give DEFAULT.
 */
package com.torlanor.player

import org.junit.Assert.assertEquals

import org.junit.Test

class NetworkIdentityTest {
    @Test fun userAgentsFallBackToLibVlcs() {
        assertEquals("Mozilla/5.0", NetworkIdentity.effective("  Mozilla/5.0 "))
        listOf(null, "   ", "a\tb", "é", "x".repeat(513)).forEach { assertEquals(NetworkIdentity.DEFAULT, NetworkIdentity.effective(it)) }
    }
}
