/*
 * Applies the wrapped comparator first and breaks its ties with natural String order, e.g. "a"
 * before "b".
 */
package com.torlanor.player

class ThenByComparator(private val previous: Comparator<String>) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val primary = previous.compare(a, b)
        return if (primary != 0) primary else compareValues(a, b)
    }
}
