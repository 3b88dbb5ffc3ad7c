/*
 * Pins down SportsRules by example: literal names, groups, titles and times go in and fixed
 * results are expected, covering countries, sports, sports sources, station matching, day bounds,
 * live windows and how sources from several countries are interleaved.
 */
package com.torlanor.player

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SportsRulesTest {
    @Test fun countriesFromNamesCodesAndPrefixes() {
        // England is expected as GB, the text null as an empty code, and an unrecognised name kept
        // whole behind OTHER:.
        assertEquals(listOf("FR", "GB", "", "OTHER:Atlantide"), listOf("France", "England", "null", "Atlantide").map(SportsRules::country))
        assertEquals("FR", SportsRules.inferredCountry("FR: beIN Sports 1 HD", emptyList()))
        assertEquals("FR", SportsRules.inferredCountry("France 2 HD", emptyList()))
        assertEquals("GB", SportsRules.inferredCountry("Sky Sports", listOf("[UK] Sport")))
        // An AR: prefix yields no country, unlike FR:.
        assertEquals("", SportsRules.inferredCountry("AR: Canal Uno", emptyList()))
        // The third argument, a country name, wins over the FR: prefix.
        assertEquals("ES", SportsRules.inferredCountry("FR: Canal", emptyList(), "Espagne"))
        assertEquals(listOf("Pays non renseigné", "International", "Atlantide", "France"),
            listOf("", "WORLD", "OTHER:Atlantide", "FR").map(SportsRules::countryLabel))
    }

    @Test fun sportsAndSourcesAreRecognisedInOrder() {
        // The title names both NFL and football, and American football is expected, so the NFL
        // rule is tried first.
        assertEquals("Football américain", SportsRules.sport("NFL : Super Bowl, football"))
        assertEquals("Football", SportsRules.sport("Ligue 1 : Lyon - Nice"))
        assertEquals("", SportsRules.sport("Journal de 20 h"))
        assertEquals("Tennis", SportsRules.displaySport("ATP Finals"))
        assertEquals("Curling", SportsRules.displaySport(" Curling "))
        assertTrue(SportsRules.autoSource("FR: TF1", listOf("FR | Sports")))
        assertFalse(SportsRules.autoSource("FR: TF1", listOf("FR | Généralistes")))
    }

    @Test fun stationsMatchWithoutCountryPrefixOrQuality() {
        assertEquals("bein sports 1", SportsRules.station("FR: beIN Sports 1 FHD"))
        assertTrue(SportsRules.stationMatches("beIN Sports 1", "FR", "FR: beIN Sports 1 HD", "FR"))
        assertFalse(SportsRules.stationMatches("beIN Sports 1", "GB", "FR: beIN Sports 1 HD", "FR"))
        assertFalse(SportsRules.stationMatches("beIN Sports 1", "", "FR: beIN Sports 1 HD", ""))
    }

    @Test fun daysAndLiveUseHalfOpenRanges() {
        val paris = ZoneId.of("Europe/Paris")
        val (from, to) = SportsRules.dayBounds(LocalDate.of(2026, 3, 29), paris)
        // This Paris day holds the move to summer time, so it lasts 23 × 3600 seconds rather than
        // 24 hours.
        assertEquals(23 * 3600L, to - from)
        assertTrue(SportsRules.onDay(from, LocalDate.of(2026, 3, 29), paris))
        assertFalse(SportsRules.onDay(to, LocalDate.of(2026, 3, 29), paris))
        assertTrue(SportsRules.live(10, 20, 10))
        // The end of a window is excluded, and a window with a null end is not live.
        assertFalse(SportsRules.live(10, 20, 20) || SportsRules.live(10, null, 15))
    }

    @Test fun sourcesAlternateBetweenCountries() {
        val channel = { id: String, country: String -> SportsChannel(id, id, emptyList(), country, true) }
        val order = SportsRules.sourceOrder(listOf(channel("a", "FR"), channel("b", "FR"), channel("c", "FR"), channel("d", "US")))
        // With three FR channels and one US, the US channel d comes second, and the FR channels
        // keep their own order.
        assertEquals(listOf("a", "d", "b", "c"), order.map { it.id })
    }
}
