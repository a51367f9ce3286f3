/*
 * Manages stored playlists through the playlist DAO and pulls their content from an M3U address or
 * an Xtream server. Adding a playlist inserts the row first so it has an id, runs
 * refreshPlaylistBody on it, and then either makes it active or deletes the row again. The fetch
 * helpers return channels and categories as a pair, and fetchM3U and fetchXtream also overwrite
 * detectedEpgUrl, so that field holds whatever the last fetch found. Movie details, covers and
 * episodes are loaded on demand by deriving an Xtream login from the playlist, including M3U
 * addresses that carry username and password query parameters.
 */
package com.custom.iptvplayer.data.repository

import android.net.Uri
import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.Episode
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.PlaylistType
import com.custom.iptvplayer.data.parser.M3UParser
import com.custom.iptvplayer.data.remote.NetworkModule
import com.custom.iptvplayer.data.remote.XtreamCategory
import com.custom.iptvplayer.data.remote.XtreamUrlBuilder
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Adds, refreshes, switches and deletes playlists, and fetches their channels from an M3U
 * address or an Xtream account. The refresh itself lives in refreshPlaylistBody.
 */
class PlaylistRepository(val db: AppDatabase) {

    /** EPG address found while fetching (M3U header or the Xtream guide); read once by a refresh. */
    internal var detectedEpgUrl: String? = null

    val activePlaylist: Flow<Playlist?> = db.playlistDao().observeActive()

    val enabledPlaylists: Flow<List<Playlist>> = db.playlistDao().observeEnabled()

    /** Makes [id] the only active playlist; the active one is always shown on Home. */
    suspend fun switchActive(id: Long) {
        // Enabling comes first so the playlist that becomes active is also shown on Home, the same
        // rule setEnabled guards from the other side.
        db.playlistDao().setEnabled(id, true)
        db.playlistDao().switchTo(id)
    }

    /** Turns "show on Home" on or off. Returns an error text for the user, or null when done. */
    suspend fun setEnabled(id: Long, enabled: Boolean): String? {
        val playlist = db.playlistDao().getById(id) ?: return "This playlist no longer exists."
        // Only turning the active playlist off is refused; enabling it, or any change to an
        // inactive one, goes through.
        if (!enabled && playlist.isActive) {
            return "The active playlist is always shown on Home. Switch to another playlist first."
        }
        db.playlistDao().setEnabled(id, enabled)
        return null
    }

    /** Deletes [playlist] with its channels; when it was active the next one becomes active. */
    suspend fun delete(playlist: Playlist) = deleteAndSwitch(playlist)

    suspend fun addM3UPlaylist(name: String, url: String, epgUrl: String?): Result<Unit> =
        addPlaylist(Playlist(name = name, type = PlaylistType.M3U, m3uUrl = url, epgUrl = epgUrl))

    suspend fun addXtreamPlaylist(name: String, server: String, username: String, password: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // The login is checked before anything is stored: a missing user_info or auth "0"
            // becomes a failure, and network or parsing exceptions are caught here and returned as
            // failures too, so no playlist row is created for a bad account.
            runCatching {
                val builder = XtreamUrlBuilder(server, username, password)
                val info = NetworkModule.xtreamService.authenticate(builder.authUrl()).user_info
                if (info == null || info.auth == "0") {
                    error("Login failed. Check the server, username and password.")
                }
            }.fold(
                onSuccess = {
                    addPlaylist(
                        Playlist(
                            name = name,
                            type = PlaylistType.XTREAM,
                            xtreamServer = server,
                            xtreamUsername = username,
                            xtreamPassword = password,
                        )
                    )
                },
                onFailure = { Result.failure(it) },
            )
        }

    /** Stores [playlist], fills it and makes it active; a failed first load removes it again. */
    private suspend fun addPlaylist(playlist: Playlist): Result<Unit> = withContext(Dispatchers.IO) {
        // The insert returns the new row id; the copy carries it so the refresh stores channels
        // under that id.
        val id = db.playlistDao().insert(playlist)
        val stored = playlist.copy(id = id)
        // onSuccess and onFailure only run their side effects and return the refresh result
        // unchanged, so the caller sees the refresh's own error.
        refreshPlaylistBody(stored)
            .onSuccess { switchActive(id) }
            .onFailure { db.playlistDao().deleteById(id) }
    }

    /** Re-fetches [playlist], keeping its favourites. */
    suspend fun refreshPlaylist(playlist: Playlist): Result<Unit> =
        withContext(Dispatchers.IO) { refreshPlaylistBody(playlist) }

    internal suspend fun fetchAccountInfo(playlist: Playlist): Pair<Long, Int>? = playlist.fetchAccountInfo()

    /** Downloads and parses the M3U; the header's guide address goes to [detectedEpgUrl]. */
    internal suspend fun fetchM3U(playlist: Playlist): Pair<List<Channel>, List<Category>> =
        withContext(Dispatchers.IO) {
            // A playlist without an M3U address throws here; the exception reaches the caller,
            // which for addPlaylist and refreshPlaylist is the refresh body.
            val request = Request.Builder().url(requireNotNull(playlist.m3uUrl)).build()
            // use closes the response even when the status check or the parser throws.
            slowClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("The playlist server answered ${response.code}")
                // useLines hands the parser a lazy sequence of lines, and the parse has to finish
                // inside the block because the reader closes when it ends.
                val result = requireNotNull(response.body).charStream().buffered().useLines {
                    M3UParser.parse(playlist.id, it)
                }
                // Assigned even when the header had no guide address, so a null replaces any
                // earlier value.
                detectedEpgUrl = result.epgUrl
                result.channels to result.categories
            }
        }

    /** Live, movie and series categories and streams of an Xtream account. */
    internal suspend fun fetchXtream(playlist: Playlist): Pair<List<Channel>, List<Category>> = coroutineScope {
        // builderOf also accepts M3U playlists whose address holds an Xtream login, so this path
        // works for them as well.
        val builder = builderOf(playlist) ?: error("This playlist has no Xtream login.")
        // Movies and series start as concurrent children before the live requests, so all three
        // overlap; if any of them throws, coroutineScope cancels the others and rethrows.
        val movies = async { fetchXtreamMoviesJob(playlist, builder) }
        val series = async { fetchXtreamSeriesJob(playlist, builder) }
        val service = NetworkModule.xtreamService
        val liveCategories = service.getLiveCategories(builder.liveCategoriesUrl())
            .toCategories(playlist.id, ContentType.LIVE)
        val live = service.getLiveStreams(builder.liveStreamsUrl()).mapIndexed { index, s ->
            Channel(
                playlistId = playlist.id,
                streamId = s.stream_id.toString(),
                name = s.name ?: "Channel ${s.stream_id}",
                logoUrl = s.stream_icon?.takeIf { it.isNotBlank() },
                streamUrl = builder.streamUrl(s.stream_id),
                categoryId = s.category_id.orEmpty(),
                epgChannelId = s.epg_channel_id?.takeIf { it.isNotBlank() },
                channelNumber = s.num?.toIntOrNull() ?: (index + 1),
                contentType = ContentType.LIVE,
                sortOrder = index + 1,
            )
        }
        val (movieChannels, movieCategories) = movies.await()
        val (seriesChannels, seriesCategories) = series.await()
        // The guide address is always the account's XMLTV URL, whatever was found before.
        detectedEpgUrl = builder.xmltvEpgUrl()
        val channels = live + movieChannels + seriesChannels
        val categories = liveCategories + movieCategories + seriesCategories
        // The infix to binds looser than +, so the second half is the fetched categories plus the
        // added missing ones.
        channels to categories + missingCategories(playlist.id, channels, categories)
    }

    internal suspend fun fetchXtreamMovies(playlist: Playlist, builder: XtreamUrlBuilder): Pair<List<Channel>, List<Category>> {
        val service = NetworkModule.xtreamVodService
        val categories = service.getVodCategories(builder.vodCategoriesUrl()).toCategories(playlist.id, ContentType.MOVIE)
        val channels = service.getVodStreams(builder.vodStreamsUrl()).mapIndexed { index, s ->
            Channel(
                playlistId = playlist.id,
                streamId = s.stream_id.toString(),
                name = s.name ?: "Movie ${s.stream_id}",
                logoUrl = s.stream_icon?.takeIf { it.isNotBlank() },
                streamUrl = builder.movieUrl(s.stream_id, s.container_extension),
                categoryId = s.category_id.orEmpty(),
                contentType = ContentType.MOVIE,
                rating = s.rating?.takeIf { it.isNotBlank() },
                sortOrder = index + 1,
            )
        }
        return channels to categories
    }

    /** Series rows carry the series id as streamId; their episodes come from [loadSeriesEpisodes]. */
    internal suspend fun fetchXtreamSeries(playlist: Playlist, builder: XtreamUrlBuilder): Pair<List<Channel>, List<Category>> {
        val service = NetworkModule.xtreamVodService
        val categories = service.getSeriesCategories(builder.seriesCategoriesUrl()).toCategories(playlist.id, ContentType.SERIES)
        val channels = service.getSeriesList(builder.seriesListUrl()).mapIndexed { index, s ->
            Channel(
                playlistId = playlist.id,
                streamId = s.series_id.toString(),
                name = s.name ?: "Series ${s.series_id}",
                logoUrl = s.cover?.takeIf { it.isNotBlank() },
                streamUrl = "",
                categoryId = s.category_id.orEmpty(),
                contentType = ContentType.SERIES,
                plot = s.plot,
                rating = s.rating?.takeIf { it.isNotBlank() },
                sortOrder = index + 1,
            )
        }
        return channels to categories
    }

    /**
     * Entries without a category id are dropped, and the index is the server position, so a
     * dropped entry still uses up its number; a missing name falls back to the id.
     */
    private fun List<XtreamCategory>.toCategories(playlistId: Long, type: ContentType): List<Category> =
        mapIndexedNotNull { index, c ->
            val id = c.category_id ?: return@mapIndexedNotNull null
            Category(playlistId, id, c.category_name ?: id, index, type)
        }

    /** A category for every (type, id) that streams use but the category lists left out. */
    private fun missingCategories(playlistId: Long, channels: List<Channel>, categories: List<Category>): List<Category> {
        // Known categories are keyed by content type and id together, so the same id used for live
        // and for movies counts as two categories.
        val known = categories.mapTo(HashSet()) { it.contentType to it.categoryId }
        return channels.map(AddMissingCategoriesKey).distinct().filter { it !in known }.map { (type, id) ->
            Category(playlistId, id, id.ifBlank { "Uncategorized" }, Int.MAX_VALUE, type)
        }
    }

    /**
     * The Xtream login of [playlist]: its own for Xtream playlists, or the username/password in
     * an M3U address of an Xtream server (`get.php?username=..&password=..`).
     */
    private fun builderOf(playlist: Playlist): XtreamUrlBuilder? = when (playlist.type) {
        PlaylistType.XTREAM -> playlist.xtreamServer?.let {
            XtreamUrlBuilder(it, playlist.xtreamUsername.orEmpty(), playlist.xtreamPassword.orEmpty())
        }
        PlaylistType.M3U -> playlist.m3uUrl?.let { Uri.parse(it) }?.let { uri ->
            val user = uri.getQueryParameter("username")
            val pass = uri.getQueryParameter("password")
            val host = uri.host
            // Without both credentials and a host the address is not treated as an Xtream account.
            if (user == null || pass == null || host == null) null
            else XtreamUrlBuilder("${uri.scheme ?: "http"}://$host${if (uri.port > 0) ":${uri.port}" else ""}", user, pass)
        }
    }

    /**
     * The playlist is read from the database on each call, so a deleted playlist yields null.
     */
    private suspend fun builderOf(channel: Channel): XtreamUrlBuilder? =
        db.playlistDao().getById(channel.playlistId)?.let { builderOf(it) }

    /** Details of a movie from get_vod_info. */
    data class MovieInfo(
        val cover: String?,
        val year: String?,
        val duration: String?,
        val genre: String?,
        val director: String?,
        val cast: String?,
        val plot: String?,
        val rating: String?,
        val imdbVotes: String?,
        val kpVotes: String?,
    )

    suspend fun loadMovieInfo(channel: Channel): Result<MovieInfo> = withContext(Dispatchers.IO) {
        runCatching {
            // Errors thrown inside runCatching come back as a failed Result with this text, not as
            // an exception.
            val builder = builderOf(channel) ?: error("No movie details for this playlist.")
            val root = NetworkModule.xtreamVodService.getVodInfo(builder.vodInfoUrl(channel.streamId))
            val info = root.obj("info") ?: error("No movie details for this title.")
            MovieInfo(
                cover = info.str("cover_big") ?: info.str("movie_image"),
                year = info.str("year") ?: info.str("releasedate")?.take(4),
                duration = info.str("duration"),
                genre = info.str("genre"),
                director = info.str("director"),
                cast = info.str("cast") ?: info.str("actors"),
                plot = info.str("plot") ?: info.str("description"),
                rating = info.str("rating"),
                imdbVotes = info.str("imdb_votes"),
                kpVotes = info.str("kinopoisk_votes"),
            )
        }
    }

    /** A poster for an item whose own picture is missing: the movie's or series' cover, or "". */
    suspend fun loadCoverFallback(channel: Channel): String = withContext(Dispatchers.IO) {
        runCatching {
            // A playlist without a login gives null here, and orEmpty turns that, or any failed
            // request, into an empty string.
            val builder = builderOf(channel) ?: return@runCatching null
            val service = NetworkModule.xtreamVodService
            if (channel.contentType == ContentType.SERIES) {
                service.getSeriesInfo(builder.seriesInfoUrl(channel.streamId)).obj("info")?.str("cover")
            } else {
                service.getVodInfo(builder.vodInfoUrl(channel.streamId)).obj("info")
                    ?.let { it.str("cover_big") ?: it.str("movie_image") }
            }
        }.getOrNull().orEmpty()
    }

    /**
     * Seasons and episodes of [series] from get_series_info, ordered by season then episode.
     * An M3U series entry is a single episode file and lists as itself.
     */
    suspend fun loadSeriesEpisodes(series: Channel): List<Episode> = withContext(Dispatchers.IO) {
        // A playlist that no longer exists gives an empty list rather than an error.
        val playlist = db.playlistDao().getById(series.playlistId) ?: return@withContext emptyList()
        if (playlist.type == PlaylistType.M3U && series.streamUrl.isNotBlank()) {
            // The entry is returned as season 1, episode 1, with its own id, name and address.
            return@withContext listOf(Episode(series.streamId, series.name, 1, 1, series.streamUrl))
        }
        val builder = builderOf(playlist) ?: return@withContext emptyList()
        val root = NetworkModule.xtreamVodService.getSeriesInfo(builder.seriesInfoUrl(series.streamId))
        val collected = mutableListOf<JsonObject>()
        val collector = JsonCollector(collected)
        // "episodes" maps each season number to its list; an unknown series answers an empty array.
        root.obj("episodes")?.entrySet()?.forEach { (_, season) ->
            if (season.isJsonArray) season.asJsonArray.filter { it.isJsonObject }.forEach { collector(it.asJsonObject) }
        }
        collected.mapNotNull { e ->
            val id = e.str("id") ?: return@mapNotNull null
            Episode(
                id = id,
                title = e.str("title") ?: "Episode ${e.str("episode_num")}",
                season = e.str("season")?.toIntOrNull() ?: 1,
                episodeNum = e.str("episode_num")?.toIntOrNull() ?: 0,
                streamUrl = builder.episodeUrl(id, e.str("container_extension")),
            )
        }.sortedWith(compareBy(EpisodeSeasonKey, EpisodeNumberKey))
    }

    private fun JsonObject.obj(key: String): JsonObject? =
        get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    /** A non-blank text or number value of [key]. */
    private fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
}
