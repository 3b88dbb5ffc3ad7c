/*
 * Keeps a per-account parental lock in private SharedPreferences: the PIN only as a salted PBKDF2
 * hash, the set of content kinds it guards, and locked folder ids per kind. Most queries and
 * setters first check enabled, which holds once setPin has stored a hash and stops after disable
 * clears the file. verify checks a PIN and counts misses, blocking attempts for one minute after
 * five; setPin resets that state.
 */
package com.torlanor.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

object ParentalControl {
    private const val ITERATIONS = 150_000
    private const val BLOCK_TIME_MS = 60_000L
    /**
     * Known content kinds, also used as the default protected set when none is stored, so a new
     * lock guards all four.
     */
    val kinds = listOf("live", "replay", "movie", "series")

    /**
     * Accepts only 4 to 8 ASCII digits: "0123" passes, while "123" and "12a4" fail.
     */
    fun validPin(value: String) = value.length in 4..8 && value.all { it in '0'..'9' }
    private fun prefs(c: Context, account: String) = c.getSharedPreferences("parental_$account", Context.MODE_PRIVATE)
    private fun hash(pin: String, salt: ByteArray): ByteArray {
        // Derives a 256-bit key; the finally block wipes both PIN copies whether or not derivation
        // throws.
        val chars = pin.toCharArray(); val spec = PBEKeySpec(chars, salt, ITERATIONS, 256)
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded }
        finally { spec.clearPassword(); chars.fill('\u0000') }
    }
    fun enabled(c: Context, a: String) = a.isNotBlank() && prefs(c, a).contains("hash")
    fun protect(c: Context, a: String, kind: String) =
        enabled(c, a) && prefs(c, a).getStringSet("protected", kinds.toSet()).orEmpty().contains(kind)
    fun anyProtected(c: Context, a: String) = enabled(c, a) &&
        (kinds.any { protect(c, a, it) } || kinds.any { folderIds(c, a, it).isNotEmpty() })

    /** Replay shares its folder selection with live. */
    private fun family(kind: String) = if (kind == "replay") "live" else kind
    private fun folderIds(c: Context, a: String, kind: String) =
        prefs(c, a).getStringSet("folders_${family(kind)}", emptySet()).orEmpty().toSet()
    fun folderProtected(c: Context, a: String, kind: String, id: String) =
        enabled(c, a) && folderIds(c, a, kind).contains(id)
    fun toggleFolder(c: Context, a: String, kind: String, id: String) {
        if (!enabled(c, a)) return
        val key = "folders_${family(kind)}"
        val values = folderIds(c, a, kind).toMutableSet()
        // add fails when the id is already present, so it is removed instead, toggling the lock.
        if (!values.add(id)) values.remove(id)
        prefs(c, a).edit().putStringSet(key, values).apply()
    }

    /**
     * A movie or episode is protected by its own kind or by sharing any locked folder;
     * an item without folder ids is protected as soon as any folder is locked.
     */
    fun protectItem(c: Context, a: String, kind: String, item: JSONObject) =
        protect(c, a, kind) || (enabled(c, a) && folderIds(c, a, kind).let { ids ->
            ids.isNotEmpty() && ContentAccess.ids(item).let { itemIds ->
                itemIds.isEmpty() || ids.any(itemIds::contains)
            }
        })
    /**
     * Same all-kinds fallback as protect, and it can be read while no PIN is set.
     */
    fun selected(c: Context, a: String) = prefs(c, a).getStringSet("protected", kinds.toSet()).orEmpty().toSet()
    fun setProtected(c: Context, a: String, chosen: Set<String>) {
        if (enabled(c, a)) prefs(c, a).edit()
            .putStringSet("protected", chosen.intersect(kinds.toSet())).apply()
    }

    fun setPin(c: Context, a: String, pin: String) {
        require(a.isNotBlank() && validPin(pin))
        // A fresh random 16-byte salt on each call, so the same PIN yields a different stored
        // hash.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Changing the PIN keeps the lock types already chosen.
        val chosen = if (enabled(c, a)) selected(c, a) else kinds.toSet()
        prefs(c, a).edit()
            .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("hash", Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP))
            .putStringSet("protected", chosen)
            .remove("failures").remove("blocked_until").apply()
    }

    fun blockedSeconds(c: Context, a: String): Long {
        val remaining = prefs(c, a).getLong("blocked_until", 0L) - System.currentTimeMillis()
        // Rounds up to whole seconds: 1,500 ms left gives 2, 1,000 ms gives 1, and an expired or
        // absent block gives 0.
        return (remaining.coerceAtLeast(0L) + 999L) / 1_000L
    }

    fun verify(c: Context, a: String, pin: String): Boolean {
        // Malformed PINs and attempts during a block return false without counting as misses.
        if (!enabled(c, a) || blockedSeconds(c, a) > 0L || !validPin(pin)) return false
        val p = prefs(c, a)
        val ok = try {
            val salt = Base64.decode(p.getString("salt", "")!!, Base64.NO_WRAP)
            val expected = Base64.decode(p.getString("hash", "")!!, Base64.NO_WRAP)
            MessageDigest.isEqual(hash(pin, salt), expected)
        } catch (e: Exception) { false }
        if (ok) { p.edit().remove("failures").remove("blocked_until").apply(); return true }
        val failures = p.getInt("failures", 0) + 1
        val edit = p.edit().putInt("failures", failures)
        // The fifth consecutive miss resets the counter to 0 and blocks for 60 s; misses one to
        // four only store the count.
        if (failures >= 5) {
            edit.putInt("failures", 0).putLong("blocked_until", System.currentTimeMillis() + BLOCK_TIME_MS)
        }
        edit.apply()
        return false
    }

    /**
     * Removes the PIN, kinds and folder locks together, so enabled becomes false.
     */
    fun disable(c: Context, a: String) { prefs(c, a).edit().clear().apply() }
}
