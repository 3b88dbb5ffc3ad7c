/*
 * Checks the VOD filter helpers: normalising without accents or case, reading a year, and matching
 * title, cast and year against three criteria.
 */
package com.torlanor.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VodFiltersTest {
    @Test fun vodFiltersCompareWithoutAccentsOrCase() {
        assertEquals("ete a paris", VodFilters.normalize("Été à Paris"))
        assertEquals("1999", VodFilters.releaseYear("", "sorti le 12/05/1999"))
        // A five-digit number and 1750 are both rejected as years.
        assertEquals("", VodFilters.releaseYear("20199", "1750"))
        assertTrue(VodFilters.matches("L'Été meurtrier", "Isabelle Adjani", "1983", "ete", "ADJANI", "1983"))
        // An actor criterion fails against an empty cast.
        assertFalse(VodFilters.matches("L'Été meurtrier", "", "1983", "", "adjani", ""))
        assertFalse(VodFilters.matches("L'Été meurtrier", "Isabelle Adjani", "1983", "", "", "1984"))
    }
}
