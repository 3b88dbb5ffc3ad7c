/*
 * Checks account keys: an empty server returns the name unchanged. Otherwise the key is 64
 * characters, and "ab"+"c" differs from "a"+"bc".
 */
package com.torlanor.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class LocalAccountTest {
    @Test fun accountKeysSeparateAccountAndServer() {
        assertEquals("demo", LocalAccount.scoped("demo", ""))
        assertEquals(64, LocalAccount.scoped("demo", "1").length)
        assertNotEquals(LocalAccount.scoped("ab", "c"), LocalAccount.scoped("a", "bc"))
    }
}
