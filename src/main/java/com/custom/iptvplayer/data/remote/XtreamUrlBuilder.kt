package com.custom.iptvplayer.data.remote

/**
 * Builds URL-safe Xtream Codes API and stream URLs from raw (unencoded)
 * credentials.
 *
 * Credentials may contain spaces and symbols (e.g. `##`, `&`, `?`). The
 * credentials are encoded exactly once here.
 *
 * Encoding rules:
 *  - query values (`username`, `password`): `&` → `%26`, `+` → `%2B`,
 *    `/` stays literal
 *  - path segments (credentials in live/movie/series URLs): `&` and `+` stay
 *    literal, `/` → `%2F`
 */
class XtreamUrlBuilder(server: String, rawUsername: String, rawPassword: String) {

    /**
     * Query forms of the credentials, e.g. "a b&c" becomes "a%20b%26c". Values are trimmed first
     * so edge spaces never reach the URL.
     */
    private val username = rawUsername.trim().escape(path = false)
    private val password = rawPassword.trim().escape(path = false)
    /**
     * Path forms for stream URLs: "a b&c" becomes "a%20b&c", and "/" becomes "%2F" so it cannot
     * add a path segment.
     */
    private val pathUser = rawUsername.trim().escape(path = true)
    private val pathPass = rawPassword.trim().escape(path = true)

    private val base: String = run {
        val trimmed = server.trim()
        // A bare host defaults to plain http, and an existing http or https scheme is kept.
        val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            "http://$trimmed"
        }
        withScheme.trimEnd('/')
    }

    fun authUrl(): String =
        "$base/player_api.php?username=$username&password=$password"

    fun liveCategoriesUrl(): String =
        "$base/player_api.php?username=$username&password=$password" +
                "&action=get_live_categories"

    fun liveStreamsUrl(categoryId: String? = null): String {
        // A null category leaves out the parameter entirely. A given id is appended exactly as
        // passed.
        val cat = if (categoryId != null) "&category_id=$categoryId" else ""
        return "$base/player_api.php?username=$username&password=$password" +
                "&action=get_live_streams$cat"
    }

    /** Direct live-stream URL. */
    fun streamUrl(streamId: Int, extension: String = "ts"): String =
        "$base/live/$pathUser/$pathPass/$streamId.$extension"

    /**
     * XMLTV EPG URL (`/xmltv.php`). Carries the same encoded credentials as the
     * API.
     */
    fun xmltvEpgUrl(): String =
        "$base/xmltv.php?username=$username&password=$password"

    // ── VOD (movies) & Series ───────────────────────────────────────────────
    private fun api(action: String) =
        "$base/player_api.php?username=$username&password=$password&action=$action"

    fun vodCategoriesUrl(): String = api("get_vod_categories")
    fun vodStreamsUrl(): String = api("get_vod_streams")
    fun seriesCategoriesUrl(): String = api("get_series_categories")
    fun seriesListUrl(): String = api("get_series")
    /** Per-movie detail URL. */
    fun vodInfoUrl(vodId: String): String = api("get_vod_info") + "&vod_id=$vodId"
    /** Per-series detail URL. */
    fun seriesInfoUrl(seriesId: String): String = api("get_series_info") + "&series_id=$seriesId"

    /** Direct VOD stream URL (fallback extension mp4 when missing or blank). */
    fun movieUrl(streamId: Int, extension: String?): String {
        val ext = extension?.takeIf { it.isNotBlank() } ?: "mp4"
        return "$base/movie/$pathUser/$pathPass/$streamId.$ext"
    }

    /** Direct series-episode stream URL (fallback extension mp4 when missing or blank). */
    fun episodeUrl(episodeId: String, extension: String?): String {
        val ext = extension?.takeIf { it.isNotBlank() } ?: "mp4"
        return "$base/series/$pathUser/$pathPass/$episodeId.$ext"
    }

    // ── Encoding ─────────────────────────────────────────────────────────────

    /**
     * Escapes only characters that are unsafe in a URL. `&` and `+` are escaped
     * only in query contexts (not when [path]), so a value's own `&` isn't
     * treated as a parameter separator; `/` is escaped only when [path].
     */
    private fun String.escape(path: Boolean): String = buildString {
        // Each character maps on its own, so the output is escaped exactly once. A literal "%"
        // becomes "%25" and cannot be read as an escape.
        for (c in this@escape) {
            when (c) {
                '%' -> append("%25")
                ' ' -> append("%20")
                '#' -> append("%23")
                '?' -> append("%3F")
                '&' -> if (path) append("&") else append("%26")
                '+' -> if (path) append("+") else append("%2B")
                '/' -> if (path) append("%2F") else append("/")
                else -> append(c)
            }
        }
    }
}
