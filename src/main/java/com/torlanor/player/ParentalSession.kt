package com.torlanor.player

import java.util.concurrent.ConcurrentHashMap

/** Compte connecté et comptes déverrouillés par le code parental depuis la connexion. */
object ParentalSession {
    @Volatile private var account = ""
    private val unlocked = ConcurrentHashMap.newKeySet<String>()

    fun currentAccount(): String = account

    /** Une nouvelle session (ou "" à la déconnexion) repart verrouillée. */
    fun begin(value: String) {
        unlocked.clear()
        account = value
    }

    fun allowed(account: String): Boolean = account in unlocked

    fun unlock(account: String) {
        unlocked.add(account)
    }
}
