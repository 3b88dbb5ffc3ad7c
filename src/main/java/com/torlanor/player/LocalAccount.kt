package com.torlanor.player

import java.security.MessageDigest

object LocalAccount {
    // Hex SHA-256 of account and server; the plain account if either is blank
    fun scoped(account: String, server: String): String = if (account.isBlank() || server.isBlank()) {
        account
    } else {
        // The NUL separator keeps ("ab", "c") and ("a", "bc") apart.
        MessageDigest.getInstance("SHA-256")
            .digest("$account\u0000$server".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
