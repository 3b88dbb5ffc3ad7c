package com.torlanor.player

import org.json.JSONObject

// Orders replay entries by their "start" value, newest first.
class ReplayStartComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // b before a gives newest first; a missing "start" counts as 0.
        return java.lang.Long.compare(b.optLong("start"), a.optLong("start"))
    }
}
