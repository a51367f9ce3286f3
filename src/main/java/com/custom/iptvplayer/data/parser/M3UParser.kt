package com.custom.iptvplayer.data.parser

import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Parses Extended M3U (EXTM3U) playlists into channels and categories.
 *
 * Handles: EXTINF metadata (tvg-logo, group-title, tvg-id), other `#` lines
 * (skipped), and stream URLs without a preceding EXTINF line (skipped).
 */
object M3UParser {

    data class ParseResult(
        val channels: List<Channel>,
        val categories: List<Category>,
        /** EPG (XMLTV) URL advertised via `#EXTM3U url-tvg=`/`x-tvg-url=`/`tvg-url=`, if any. */
        val epgUrl: String? = null,
    )

    fun parse(playlistId: Long, raw: String): ParseResult = parse(playlistId, raw.lineSequence())

    /** Streams a line sequence — e.g. a file line iterator — without buffering the whole playlist. */
    fun parse(playlistId: Long, rawLines: Sequence<String>): ParseResult {
        /**
         * Trimming and dropping blank lines keeps the sequence lazy, so a file line iterator is
         * still read one line at a time.
         */
        val lines = rawLines.map { it.trim() }.filter { it.isNotEmpty() }

        val channels = mutableListOf<Channel>()
        /**
         * The key is group plus type, so one group-title shared by live and movie entries gives
         * two categories. The value is the order in which each pair first appeared.
         */
        val categoryOrder = linkedMapOf<Pair<String, ContentType>, Int>()
        var epgUrl: String? = null

        var pendingName: String? = null
        var pendingLogo: String? = null
        var pendingGroup = "Uncategorized"
        var pendingTvgId: String? = null
        var sortOrder = 0

        for (line in lines) {
            when {
                line.startsWith("#EXTM3U") -> {
                    // Only the first header that carries an EPG attribute counts. Later #EXTM3U
                    // lines can't replace it.
                    if (epgUrl == null) {
                        epgUrl = extractAttr(line, "url-tvg")
                            ?: extractAttr(line, "x-tvg-url")
                            ?: extractAttr(line, "tvg-url")
                    }
                }

                line.startsWith("#EXTINF") -> {
                    // Split on the first comma that sits OUTSIDE a quoted attribute value.
                    val (attributes, displayName) = splitExtinf(line)
                    // An EXTINF with no text after the split comma still gives a channel, named
                    // "Unnamed Channel".
                    pendingName = displayName.trim().ifBlank { "Unnamed Channel" }
                    pendingLogo = extractAttr(attributes, "tvg-logo")
                    pendingGroup = extractAttr(attributes, "group-title") ?: "Uncategorized"
                    pendingTvgId = extractAttr(attributes, "tvg-id")
                }

                line.startsWith("#") -> Unit // other directives (e.g. #EXTGRP) — ignored

                else -> {
                    // A URL with no EXTINF before it has no name, so it is dropped and uses no
                    // sortOrder.
                    val name = pendingName ?: continue // bare URL with no metadata; skip
                    // Numbering starts at 1 and counts only channels that are emitted.
                    sortOrder++
                    val type = typeOf(line, name, pendingGroup)
                    // Taking the size before the insert numbers new pairs 0, 1, 2 in order of
                    // first appearance.
                    categoryOrder.putIfAbsent(pendingGroup to type, categoryOrder.size)

                    // sortOrder keeps streamId unique within one parse, even when the same URL
                    // appears twice.
                    channels += Channel(
                        playlistId = playlistId,
                        streamId = "m3u_${sortOrder}_${line.hashCode()}",
                        name = name,
                        logoUrl = pendingLogo,
                        streamUrl = line,
                        categoryId = pendingGroup,
                        epgChannelId = pendingTvgId,
                        sortOrder = sortOrder,
                        contentType = type,
                    )
                    // Metadata is cleared after each URL, so a later bare URL can't inherit this
                    // channel's name, logo, group or tvg-id.
                    pendingName = null
                    pendingLogo = null
                    pendingGroup = "Uncategorized"
                    pendingTvgId = null
                }
            }
        }

        val categories = categoryOrder.map { (key, order) ->
            Category(playlistId = playlistId, categoryId = key.first, name = key.first, sortOrder = order, contentType = key.second)
        }

        return ParseResult(channels, categories, epgUrl)
    }

    /** Outside-of-quotes comma split: `#EXTINF:-1 tvg-logo="a, b.png",My Name` -> (attrs, `My Name`). */
    private fun splitExtinf(line: String): Pair<String, String> {
        // With no colon, substringAfter returns the whole line, tag included.
        val body = line.substringAfter(":")
        var inQuotes = false
        for (i in body.indices) {
            val c = body[i]
            // Commas inside a quoted value don't split. An unmatched quote means no split at all,
            // so the name comes out empty.
            if (c == '"') inQuotes = !inQuotes
            else if (c == ',' && !inQuotes) {
                return body.substring(0, i) to body.substring(i + 1)
            }
        }
        // With no comma outside quotes, everything is attributes and the caller falls back to
        // "Unnamed Channel".
        return body to ""
    }

    /** Matches a stream URL ending in a common video file extension (optionally followed by a query). */
    private val videoFile = Regex("\\.(mp4|mkv|avi|mov|m4v|wmv|flv|webm|mpg|mpeg)(\\?.*)?$", RegexOption.IGNORE_CASE)

    // A seasons/episode marker strongly implies a series, even from a movie-style source path.
    private val episodeName = Regex("\\bS\\d{1,2}\\s?E\\d{1,3}\\b", RegexOption.IGNORE_CASE)
    private val seriesGroup = Regex("\\b(series|tv shows?|séries|serien|series tv)\\b", RegexOption.IGNORE_CASE)

    /**
     * Determines the [ContentType] of a parsed M3U entry. Uses the stream URL's
     * path/extension first, then a simple name/group heuristic.
     */
    private fun typeOf(url: String, name: String, group: String): ContentType {
        // Dropping the query first lets "x.ts?token=1" still match ".ts" at the end.
        val path = url.substringBefore('?').lowercase(Locale.ROOT)
        return when {
            "/series/" in path -> ContentType.SERIES
            "/movie/" in path || "/movies/" in path || "/vod/" in path ->
                if (episodeName.containsMatchIn(name)) ContentType.SERIES else ContentType.MOVIE
            "/live/" in path || path.endsWith(".ts") || path.endsWith(".m3u8") -> ContentType.LIVE
            // Checked on the full URL, because the regex itself allows a trailing query.
            videoFile.containsMatchIn(url) ->
                if (episodeName.containsMatchIn(name) || seriesGroup.containsMatchIn(group)) ContentType.SERIES
                else ContentType.MOVIE
            else -> ContentType.LIVE
        }
    }

    /**
     * Extracts the EPG (XMLTV) source URL from a `url-tvg`/`x-tvg-url`/`tvg-url`
     * attribute on the first `#EXTM3U` header line, without parsing the whole playlist.
     */
    fun extractEpgUrl(raw: String): String? =
        raw.lineSequence()
            .firstOrNull { it.trim().startsWith("#EXTM3U") }
            ?.let { headerLine ->
                extractAttr(headerLine, "url-tvg") ?: extractAttr(headerLine, "x-tvg-url")
                    ?: extractAttr(headerLine, "tvg-url")
            }

    /**
     * Each attribute pattern is compiled once and reused. A concurrent map lets parses on
     * different threads share it.
     */
    private val attrRegexes = ConcurrentHashMap<String, Regex>()

    /**
     * An empty or blank value counts as absent, so group-title="" falls back to "Uncategorized".
     */
    private fun extractAttr(source: String, attr: String): String? =
        attrRegexes.getOrPut(attr) { Regex("$attr=\"([^\"]*)\"") }
            .find(source)
            ?.groupValues
            ?.get(1)
            ?.takeIf { it.isNotBlank() }
}
