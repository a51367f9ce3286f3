/*
 * Finds a language code in one or more title strings, first by matching short tags at the start,
 * in brackets or at the end against the codes map, then by searching for full language words.
 * Results are cached for each combination of inputs, and the NONE marker lets misses be cached
 * too.
 */
package com.custom.iptvplayer.util

import java.util.concurrent.ConcurrentHashMap

/** Best-effort language detection from titles. */
object LanguageTag {
    // Cached marker for "no language found".
    private const val NONE = "-"

    // Short tag found in the title -> normalized language code.
    private val codes = mapOf(
        "EN" to "EN", "ENG" to "EN", "UK" to "EN", "US" to "EN", "USA" to "EN", "GB" to "EN",
        "DE" to "DE", "GER" to "DE", "DEU" to "DE",
        "FR" to "FR", "FRA" to "FR", "FRE" to "FR", "VF" to "FR",
        "ES" to "ES", "ESP" to "ES", "SPA" to "ES", "LAT" to "ES",
        "IT" to "IT", "ITA" to "IT",
        "PT" to "PT", "POR" to "PT", "BR" to "PT",
        "NL" to "NL", "NED" to "NL", "DUT" to "NL",
        "PL" to "PL", "POL" to "PL",
        "TR" to "TR", "TUR" to "TR",
        "AR" to "AR", "ARA" to "AR",
        "RU" to "RU", "RUS" to "RU",
        "HI" to "HI", "HIN" to "HI", "IN" to "HI",
        "SE" to "SV", "SWE" to "SV",
        "NO" to "NO", "NOR" to "NO",
        "DK" to "DA", "DAN" to "DA",
        "FI" to "FI", "FIN" to "FI",
        "GR" to "EL", "GRE" to "EL",
        "RO" to "RO",
        "HU" to "HU",
        "CZ" to "CS",
        "AL" to "SQ",
        "EX-YU" to "YU", "EXYU" to "YU",
        "MULTI" to "MULTI", "MULTISUB" to "MULTI",
    )

    // Full language word (lowercase) -> normalized language code.
    private val words = mapOf(
        "english" to "EN",
        "german" to "DE", "deutsch" to "DE",
        "french" to "FR", "fran\u00e7ais" to "FR", "francais" to "FR",
        "spanish" to "ES", "espa\u00f1ol" to "ES", "espanol" to "ES", "latino" to "ES",
        "italian" to "IT", "italiano" to "IT",
        "portuguese" to "PT",
        "dutch" to "NL",
        "polish" to "PL",
        "turkish" to "TR",
        "arabic" to "AR",
        "russian" to "RU",
        "hindi" to "HI",
        "swedish" to "SV",
        "greek" to "EL",
    )

    // Tag at the start: "DE: ...", "[FR] ...", "EN - ...".
    private val startTag = Regex("^\\s*[\\[(|]?\\s*([A-Za-z]{2,5}(?:-[A-Za-z]{2})?)\\s*[\\])|:\\-\u2013]")
    // Bracketed tag anywhere: "(DE)", "[EN]", "|FR|".
    private val bracketTag = Regex("[\\[(|]\\s*([A-Za-z]{2,5}(?:-[A-Za-z]{2})?)\\s*[\\])|]")
    // Tag at the end: "... - DE".
    private val endTag = Regex("[\\-\u2013|]\\s*([A-Za-z]{2,5})\\s*\$")

    /**
     * The word boundaries stop a language word from matching inside a longer word, and the texts
     * are lowercased before matching, so the keys of words must be lowercase.
     */
    private val wordRegexes = words.map { (w, code) -> Regex("\\b" + Regex.escape(w) + "\\b") to code }

    /**
     * The cache is shared across threads and is emptied all at once when it grows past 20000
     * entries.
     */
    private val cache = ConcurrentHashMap<String, String>()

    /** Detected language code (e.g. "DE", "MULTI") from the first text that yields one, or null. */
    fun of(vararg texts: String?): String? {
        // The separator keeps ("a", "b") and ("ab") on different keys, while null and empty texts
        // give the same key.
        val key = texts.joinToString("\u0001") { it ?: "" }
        cache[key]?.let { v -> return if (v != NONE) v else null }
        val found = detect(texts)
        if (cache.size > 20000) cache.clear()
        cache[key] = found ?: NONE
        return found
    }

    private fun detect(texts: Array<out String?>): String? {
        for (t in texts) {
            if (t.isNullOrBlank()) continue
            // The patterns are tried in the order start, bracket, end, and a captured tag that is
            // not in codes is skipped. For example, in "[HD] Film (DE)", HD is captured first and
            // ignored, and then bracketTag finds DE.
            for (rx in listOf(startTag, bracketTag, endTag)) {
                for (m in rx.findAll(t)) {
                    codes[m.groupValues[1].uppercase()]?.let { return it }
                }
            }
            val lower = t.lowercase()
            // Word matching runs only after every tag match for this text has failed, and the
            // first entry in the order of words wins.
            wordRegexes.firstOrNull { (rx, _) -> rx.containsMatchIn(lower) }?.let { return it.second }
        }
        return null
    }
}
