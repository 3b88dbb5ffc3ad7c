/*
 * Case- and accent-insensitive title and actor matching, plus four-digit year extraction, for
 * filtering entries.
 */
package com.torlanor.player

import java.text.Normalizer

object VodFilters {
    /**
     * NFD splits accents into combining marks that the regex strips, so "Été" becomes "ete".
     */
    fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").lowercase()

    fun releaseYear(vararg values: String): String {
        // Lookarounds reject digits inside longer numbers, so "12019" gives no match; returns ""
        // when no value holds a year.
        val yearPattern = Regex("(?<!\\d)(?:18|19|20|21)\\d{2}(?!\\d)")
        return values.firstNotNullOfOrNull { yearPattern.find(it)?.value }.orEmpty()
    }

    fun matches(
        title: String,
        actors: String,
        year: String,
        nameQuery: String,
        actorQuery: String,
        yearQuery: String,
    ): Boolean =
        (nameQuery.isBlank() || normalize(title).contains(normalize(nameQuery))) &&
        (actorQuery.isBlank() || (actors.isNotBlank() && normalize(actors).contains(normalize(actorQuery)))) &&
        (yearQuery.isBlank() || year == yearQuery)
}
