/*
 * Pure list rules: orderedIds puts saved ids first and appends the rest, and moved shifts one id
 * by a step clamped to the list bounds.
 */
package com.torlanor.player

object FolderOrderRules {
    fun orderedIds(available: List<String>, preferred: List<String>): List<String> {
        val current = available.distinct()
        val saved = preferred.filter { it in current }.distinct()
        // With available [a, b, c] and preferred [c, x], the result is [c, a, b].
        return saved + current.filterNot { it in saved }
    }

    fun moved(available: List<String>, id: String, step: Int): List<String> {
        val current = available.toMutableList()
        val index = current.indexOf(id)
        if (index < 0) return current
        val target = (index + step).coerceIn(0, current.lastIndex)
        if (target != index) current.add(target, current.removeAt(index))
        return current
    }
}
