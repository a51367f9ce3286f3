package com.custom.iptvplayer.util

/**
 * Sanitize poster/logo URLs coming from provider JSON.
 *
 *   - trims and replaces any raw space with %20
 *   - returns null when the URL is empty / "null" / "n/a"
 *   - rewrites TMDB image sizes to w342
 *   - prefixes protocol-relative URLs with "http:"
 *   - returns null for anything that is not http(s)
 */
fun String?.cleanImageUrl(): String? {
    if (this == null) return null
    // Only inner spaces become %20, because the trim runs first.
    val cleaned = this.trim().replace(" ", "%20")
    if (cleaned.isEmpty() || cleaned.equals("null", true) || cleaned.equals("n/a", true)) return null
    // Rewrite any TMDB size segment to w342 while keeping the rest of the path.
    val downsized = Regex("(image\\.tmdb\\.org/t/p/)(original|w\\d+(_and_h\\d+_[a-z0-9]+)?)/", RegexOption.IGNORE_CASE)
        .replace(cleaned, "$1w342/")
    return when {
        downsized.startsWith("//") -> "http:$downsized"
        downsized.startsWith("http://", true) || downsized.startsWith("https://", true) -> downsized
        else -> null
    }
}
