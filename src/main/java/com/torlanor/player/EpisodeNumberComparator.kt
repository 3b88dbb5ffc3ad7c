/*
 * Orders strings numerically; unparseable ones count as Int.MAX_VALUE, sorting after smaller
 * numbers and tying together.
 */
package com.torlanor.player

class EpisodeNumberComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val left = a.toIntOrNull() ?: Int.MAX_VALUE
        val right = b.toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(left, right)
    }
}
