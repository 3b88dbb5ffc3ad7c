/*
 * Keeps a saved folder order and a hidden set for each account and kind in a SharedPreferences
 * file named after the account. sorted merges the saved order through FolderOrderRules and drops
 * hidden folders, while move reorders the full list, hidden folders included, and stores it. reset
 * clears both keys.
 */
package com.torlanor.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object FolderPreferences {
    private fun prefs(context: Context, account: String) =
        context.getSharedPreferences("folders_$account", Context.MODE_PRIVATE)

    private fun JSONObject.id() = optString("category_id")

    private fun saved(context: Context, account: String, kind: String): List<String> {
        val raw = prefs(context, account).getString("order_$kind", "[]") ?: "[]"
        // A saved value that fails to parse yields an empty list, which leaves the folders in
        // their given order.
        return try { JSONArray(raw).let { array -> (0 until array.length()).map { array.optString(it) } } } catch (_: Exception) { emptyList() }
    }

    fun sorted(context: Context, account: String, kind: String, folders: List<JSONObject>, showHidden: Boolean = false): List<JSONObject> {
        val order = FolderOrderRules.orderedIds(folders.map { it.id() }, saved(context, account, kind))
        val hidden = prefs(context, account).getStringSet("hidden_$kind", emptySet()).orEmpty()
        // For duplicate ids, associateBy keeps the last folder, and order lists each id once.
        val mapped = folders.associateBy { it.id() }
        return order.filter { showHidden || it !in hidden }.mapNotNull { id -> mapped[id] }
    }

    fun isHidden(context: Context, account: String, kind: String, id: String) =
        id in prefs(context, account).getStringSet("hidden_$kind", emptySet()).orEmpty()

    fun toggleHidden(context: Context, account: String, kind: String, id: String) {
        val p = prefs(context, account)
        // The copy is needed because the set returned by getStringSet must not be edited in place.
        val hidden = p.getStringSet("hidden_$kind", emptySet()).orEmpty().toMutableSet()
        // add returns false when the id is already present, so the same call hides or unhides it.
        if (!hidden.add(id)) hidden.remove(id)
        p.edit().putStringSet("hidden_$kind", hidden).apply()
    }

    fun move(context: Context, account: String, kind: String, folders: List<JSONObject>, id: String, step: Int) {
        // Hidden folders are included, so they keep their place in the stored order when another
        // folder moves past them.
        val ids = sorted(context, account, kind, folders, true).map { it.id() }
        prefs(context, account).edit().putString("order_$kind", JSONArray(FolderOrderRules.moved(ids, id, step)).toString()).apply()
    }

    fun reset(context: Context, account: String, kind: String) {
        prefs(context, account).edit().remove("order_$kind").remove("hidden_$kind").apply()
    }
}
