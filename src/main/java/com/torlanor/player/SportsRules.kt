/*
 * Resolves country names and codes to ISO keys, spots sports channels, maps event text to a French
 * sport label and cleans station names so broadcasts can be matched to channels. Inputs and keys
 * meet through normal(), so comparisons ignore accents, case and punctuation. The time helpers
 * work in epoch seconds.
 */
package com.torlanor.player

import java.text.Normalizer
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

internal object SportsRules {
    /**
     * Keys are normalized ISO codes and French and English country names. Later writes replace
     * earlier ones, so the aliases added last win any clash, and WORLD stands for worldwide or
     * international labels.
     */
    private val countries: Map<String, String> by lazy {
        val out = linkedMapOf<String, String>()
        Locale.getISOCountries().forEach { code ->
            listOf(code, Locale("", code).getDisplayCountry(Locale.FRENCH), Locale("", code).getDisplayCountry(Locale.ENGLISH)).forEach {
                out[normal(it)] = code
            }
        }
        out.putAll(mapOf(
            "uk" to "GB", "united kingdom" to "GB", "england" to "GB", "scotland" to "GB", "wales" to "GB", "northern ireland" to "GB",
            "usa" to "US", "united states of america" to "US", "uae" to "AE", "turkiye" to "TR", "south korea" to "KR",
            "russia" to "RU", "czech republic" to "CZ", "worldwide" to "WORLD", "international" to "WORLD",
        ))
        out
    }
    private val sportsChannel = Regex("\\b(sports?|sportives?|bein|espn|eurosport|dazn|tsn|rds|sportv|supersport|tnt sports|nba|nfl|nhl|mlb|tennis|football|rugby|f1|ufc|wwe|premier league|arena sport|willow cricket)\\b")

    /**
     * "Côte d'Ivoire" becomes "cote d ivoire". Accents are stripped after NFD decomposition, then
     * each run of non-alphanumerics becomes one space.
     */
    fun normal(value: String) = Normalizer.normalize(value, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase(Locale.ROOT).replace("[^a-z0-9]+".toRegex(), " ").trim()
    /**
     * Blank input or a literal "null" gives "". Unknown text keeps up to 80 characters after an
     * OTHER: prefix, and countryLabel shows that text as it is.
     */
    fun country(value: String) = value.trim().takeIf { it.isNotEmpty() && it != "null" }?.let { countries[normal(it)] ?: "OTHER:${it.take(80)}" } ?: ""
    fun countryLabel(key: String) = when {
        key.isEmpty() -> "Pays non renseigné"
        key == "WORLD" -> "International"
        key.startsWith("OTHER:") -> key.removePrefix("OTHER:")
        else -> Locale("", key).getDisplayCountry(Locale.FRENCH).takeIf { it.isNotBlank() } ?: key
    }

    /**
     * An explicit value wins. Otherwise the name and then each folder go through three tests: the
     * text before '|', ':' or " - " as a whole country key; the longest key of four or more
     * characters followed by a space; and a leading 2–3 letter code, optionally bracketed, so
     * "[UK] Sky" gives GB. The first and third tests skip "ar".
     */
    fun inferredCountry(name: String, folders: List<String>, explicit: String = ""): String {
        if (explicit.isNotBlank() && explicit != "null") return country(explicit)
        (listOf(name) + folders).forEach { value ->
            val prefix = value.trim().substringBefore('|').substringBefore(':').substringBefore(" - ").trim()
            if (countries[normal(prefix)]?.takeIf { normal(prefix) != "ar" } != null) return countries[normal(prefix)] ?: ""
            val normalized = normal(value)
            countries.keys.filter { it.length >= 4 && normalized.startsWith("$it ") }.maxByOrNull { it.length }?.let { return countries.getValue(it) }
            Regex("^(?:\\[)?([A-Za-z]{2,3})(?:\\])? [|:• -]?").find(value.trim())?.groupValues?.get(1)?.uppercase(Locale.ROOT)
                ?.takeIf { it != "AR" }?.let { code -> countries[normal(code)]?.let { return it } }
        }
        return ""
    }

    /**
     * Name and folders are joined first, so a keyword in a folder alone is enough.
     */
    fun autoSource(name: String, folders: List<String>) = sportsChannel.containsMatchIn(normal((listOf(name) + folders).joinToString(" ")))

    fun sport(text: String): String {
        val t = normal(text)
        // The first matching pattern wins, so "NFL football" gives Football américain, not
        // Football. No match gives "".
        return listOf(
            "Football américain" to "\\b(nfl|american football|football americain|super bowl|cfl)\\b",
            "Basket-ball" to "\\b(basket|basketball|nba|wnba|euroleague)\\b",
            "Sports mécaniques" to "\\b(formula 1|formule 1|f1|moto gp|motogp|nascar|indycar|rallye?|superbike|grand prix)\\b",
            "Rugby" to "\\b(rugby|top 14|six nations|6 nations)\\b",
            "Football" to "\\b(football|soccer|ligue 1|ligue 2|premier league|liga|bundesliga|serie a|champions league|ligue des champions|europa league)\\b",
            "Tennis" to "\\b(tennis|atp|wta|roland garros|wimbledon)\\b",
            "Combat" to "\\b(boxe|boxing|ufc|mma|wrestling|wwe|judo)\\b",
            "Cyclisme" to "\\b(cyclisme|cycling|tour de france|giro|vuelta)\\b",
            "Hockey" to "\\b(hockey|nhl)\\b",
            "Baseball" to "\\b(baseball|mlb)\\b",
            "Handball" to "\\b(handball)\\b",
            "Volley-ball" to "\\b(volley|volleyball)\\b",
            "Cricket" to "\\b(cricket)\\b",
            "Golf" to "\\b(golf|pga)\\b",
            "Sports d’hiver" to "\\b(ski|biathlon|snowboard|winter sports)\\b",
        ).firstOrNull { Regex(it.second).containsMatchIn(t) }?.first ?: ""
    }
    fun displaySport(value: String) = sport(value).ifBlank { value.trim().ifBlank { "Programmes sportifs" } }

    /**
     * "FR: beIN Sports 1 HD" becomes "bein sports 1". A leading 2–3 character country key is
     * dropped first, then the quality tags.
     */
    fun station(value: String): String {
        var n = normal(value)
        val first = n.substringBefore(' ')
        if (first.length in 2..3 && countries.containsKey(first)) n = n.substringAfter(' ', "")
        return n.replace("\\b(uhd|fhd|hd|sd|4k|hevc|h265|h264)\\b".toRegex(), " ").replace("\\s+".toRegex(), " ").trim()
    }

    /**
     * Both countries must be present and equal. A station that cleans to blank never matches.
     */
    fun stationMatches(broadcastStation: String, broadcastCountry: String, channelName: String, channelCountry: String): Boolean {
        return broadcastCountry.isNotBlank() && channelCountry.isNotBlank() && broadcastCountry == channelCountry &&
            station(broadcastStation).isNotBlank() && station(broadcastStation) == station(channelName)
    }

    /**
     * The range runs from one local midnight to the next and is half-open. A day that contains a
     * clock change can span 23 or 25 hours.
     */
    fun dayBounds(date: LocalDate, zone: ZoneId) = date.atStartOfDay(zone).toEpochSecond() to date.plusDays(1).atStartOfDay(zone).toEpochSecond()
    fun onDay(start: Long, date: LocalDate, zone: ZoneId): Boolean {
        val (from, to) = dayBounds(date, zone); return start >= from && start < to
    }
    /**
     * An unknown end is never live. The start is inclusive and the end exclusive.
     */
    fun live(start: Long, end: Long?, now: Long) = end != null && start <= now && now < end

    // Interleaves channels round-robin across their countries.
    fun sourceOrder(channels: List<SportsChannel>) = channels.groupBy { it.country }.values.map { it.iterator() }
        .let { open ->
            buildList {
                // Countries keep the order in which they first appear. For FR a, FR b, GB c the
                // result is a, c, b.
                while (open.any { it.hasNext() }) open.forEach { if (it.hasNext()) add(it.next()) }
            }
        }
}
