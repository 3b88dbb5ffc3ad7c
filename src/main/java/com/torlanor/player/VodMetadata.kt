/*
 * Fetches per-item metadata JSON from the backend and caches it in a local SQLite table keyed by
 * scope, kind and item. get returns a cached row younger than seven days, or else requests the
 * backend and stores the answer. Scope hashes the client token and revision, so changing either
 * makes older rows unreachable until pruning removes them.
 */
package com.torlanor.player

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.security.MessageDigest

object VodMetadata {
    private var store: Store? = null
    @Volatile
    private var lastCleanup = 0L

    @Synchronized
    private fun db(context: Context): SQLiteDatabase {
        // Lazily creates one helper on the application context; synchronized so concurrent callers
        // never build two.
        if (store == null) store = Store(context.applicationContext)
        return store!!.writableDatabase
    }

    private fun scope(): String = MessageDigest.getInstance("SHA-256")
        .digest("${BackendClient.token}|${BackendClient.revision}".toByteArray()).joinToString("") { "%02x".format(it) }

    fun get(context: Context, kind: String, id: String, connection: ((HttpURLConnection?) -> Unit)? = null): JSONObject {
        val key = scope()
        val database = db(context)
        val now = System.currentTimeMillis()
        // 7 * 86_400_000 ms is seven days; older rows are ignored even before pruning deletes
        // them.
        database.query("metadata", arrayOf("data"), "scope=? AND kind=? AND item=? AND updated>?",
            arrayOf(key, kind, id, (now - 7 * 86_400_000L).toString()), null, null, null).use { cached ->
            if (cached.moveToFirst()) {
                // Unparsable cached data falls through to a fresh backend request.
                try {
                    return JSONObject(cached.getString(0))
                } catch (_: Exception) {
                }
            }
        }
        return JSONObject(BackendClient.request("/api/metadata", JSONObject().put("kind", kind).put("id", id), connection)).also {
            // If the token or revision changed during the request, the answer is still returned
            // but not cached under the old scope.
            if (scope() != key) return@also
            database.insertWithOnConflict("metadata", null, ContentValues().apply {
                put("scope", key); put("kind", kind); put("item", id)
                put("data", it.toString()); put("updated", now)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            // Pruning of rows past seven days runs at most once an hour per process.
            if (now - lastCleanup > 3_600_000L) {
                lastCleanup = now
                database.delete("metadata", "updated<?", arrayOf((now - 7 * 86_400_000L).toString()))
            }
        }
    }

    private class Store(context: Context) : SQLiteOpenHelper(context, "vod-metadata.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE metadata(scope TEXT,kind TEXT,item TEXT,data TEXT,updated INTEGER,PRIMARY KEY(scope,kind,item))")
            db.execSQL("CREATE INDEX metadata_updated ON metadata(updated)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
}
