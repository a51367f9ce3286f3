/*
 * Tests PlaylistRepository, ChannelRepository and EpgRepository against a ProviderStub server, on
 * a fresh in-memory Room database built in setUp. Because the database is fresh, no test sees
 * another's rows. The helpers read the first emission of the repositories' flows: active() gives
 * the active playlist, count() the channels of one ContentType, and categoryNames() the category
 * names in the order the flow delivers them. The tests check M3U and Xtream imports, favourites
 * across a refresh, the active playlist after deletion, the guide's now/next rows, and how
 * same-named categories of two playlists merge.
 */
package com.custom.iptvplayer.data.repository

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.PlaylistType
import com.custom.iptvplayer.data.remote.XtreamUrlBuilder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProviderStub

/** Playlists, channels and the guide against the provider stand-in, on an in-memory database. */
@RunWith(RobolectricTestRunner::class)
class PlaylistRepositoryTest {
    private lateinit var stub: ProviderStub
    private lateinit var db: AppDatabase
    private lateinit var playlists: PlaylistRepository
    private lateinit var channels: ChannelRepository

    @Before
    fun setUp() {
        stub = ProviderStub.start(0)
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
        playlists = PlaylistRepository(db)
        channels = ChannelRepository(db)
    }

    @After
    fun tearDown() {
        db.close()
        stub.stop()
    }

    /**
     * Getter, because the base URL is only known after setUp starts the stub.
     */
    private val m3uUrl get() = "${stub.baseUrl()}get.php?username=demo&password=secret&type=m3u_plus&output=ts"

    /**
     * The !! makes the test fail at once when no playlist is active.
     */
    private suspend fun active(): Playlist = playlists.activePlaylist.first()!!

    private suspend fun count(p: Playlist, type: ContentType) = channels.observeChannels(p.id, type).first().size

    private suspend fun categoryNames(p: Playlist, type: ContentType) =
        channels.observeCategories(p.id, type).first().map { it.name }

    @Test
    fun addingM3uStoresTypedChannelsAndGuideUrlAndBecomesActive() = runBlocking {
        // No guide address is given here; the next assertions show which one the repository
        // stores.
        assertTrue(playlists.addM3UPlaylist("Stub M3U", m3uUrl, null).isSuccess)
        val p = active()
        assertEquals(PlaylistType.M3U, p.type)
        assertEquals("${stub.baseUrl()}xmltv.php?username=demo&password=secret", p.epgUrl)
        // Counts follow ContentType.entries declaration order; this M3U gives 4 for the last type,
        // while the Xtream import at 217 gives 2.
        assertEquals(listOf(3, 3, 4), ContentType.entries.map { count(p, it) })
        assertEquals(listOf("News", "Sports"), categoryNames(p, ContentType.LIVE))
        assertEquals(listOf("Action", "Comedy"), categoryNames(p, ContentType.MOVIE))
        assertEquals(listOf("Drama"), categoryNames(p, ContentType.SERIES))
        // The M3U address carries an Xtream login, so the account info is stored too.
        assertEquals(2, p.maxConnections)
    }

    @Test
    fun addingXtreamImportsEverythingAndWrongPasswordFails() = runBlocking {
        val base = stub.baseUrl()
        // A rejected login must leave nothing behind: no active playlist and no stored row.
        val wrong = playlists.addXtreamPlaylist("Bad", base, "demo", "nope")
        assertTrue(wrong.isFailure)
        assertNull(playlists.activePlaylist.first())
        assertEquals(0, db.playlistDao().getAll().size)

        assertTrue(playlists.addXtreamPlaylist("Stub", base, "demo", "secret").isSuccess)
        val p = active()
        assertEquals(listOf(3, 3, 2), ContentType.entries.map { count(p, it) })
        assertEquals(listOf("Action", "Comedy"), categoryNames(p, ContentType.MOVIE))
        assertEquals(2, p.maxConnections)
        // Whole days until expiry, rounded down by integer division. For example, 364.9 days gives
        // 364; the range 363..365 allows for that and for time passing during the test.
        val days = (p.expiresAt!! - System.currentTimeMillis()) / 86_400_000L
        assertTrue("expiry $days days away", days in 363..365)
        assertEquals("${base}xmltv.php?username=demo&password=secret", p.epgUrl)
        val news = channels.observeChannels(p.id).first().first { it.name == "Stub News" }
        // The stored address must match what XtreamUrlBuilder builds for stream 101 with the same
        // host and login.
        assertEquals(XtreamUrlBuilder(base, "demo", "secret").streamUrl(101), news.streamUrl)
        assertEquals("stub.news", news.epgChannelId)

        // Movie details (get_vod_info) and a series' episodes (get_series_info) of the account.
        val movie = channels.observeChannels(p.id, ContentType.MOVIE).first().first { it.name == "Fast Test" }
        // getOrThrow turns a failed lookup into a test error carrying its cause.
        val info = playlists.loadMovieInfo(movie).getOrThrow()
        assertEquals("2019", info.year)
        assertEquals("A courier races a deadline across the city.", info.plot)
        val series = channels.observeChannels(p.id, ContentType.SERIES).first().first { it.name == "Stub Street" }
        val episodes = playlists.loadSeriesEpisodes(series)
        // Episodes come back as (season, episode) pairs in this order: S1E1, S1E2, S2E1.
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1), episodes.map { it.season to it.episodeNum })
        // episodes[1] is S1E2, whose file id is 3012.
        assertEquals("${base}series/demo/secret/3012.mp4", episodes[1].streamUrl)
    }

    @Test
    fun refreshKeepsFavourites() = runBlocking {
        playlists.addM3UPlaylist("Stub M3U", m3uUrl, null)
        val p = active()
        val sport = channels.observeChannels(p.id).first().first { it.name == "Stub Sport" }
        channels.toggleFavorite(sport.id, true)

        // A refresh re-imports the channels, so the favourite row below has a new id (checked at
        // 248), yet it must still be starred.
        assertTrue(playlists.refreshPlaylist(p).isSuccess)
        val favourites = channels.observeFavorites(p.id).first()
        assertEquals(listOf("Stub Sport"), favourites.map { it.name })
        assertTrue(favourites.single().id != sport.id)
        // The merged LIVE favourite count over this one playlist must agree: one.
        assertEquals(1, channels.observeMergedFavoriteCount(listOf(p.id), ContentType.LIVE).first())
    }

    @Test
    fun deletingTheActivePlaylistSwitchesToTheNext() = runBlocking {
        playlists.addM3UPlaylist("First", m3uUrl, null)
        val first = active()
        playlists.addXtreamPlaylist("Second", stub.baseUrl(), "demo", "secret")
        // Adding the second playlist makes it the active one.
        val second = active()
        assertEquals("Second", second.name)
        // The active playlist can't be taken off Home; the other one can.
        assertNotNull(playlists.setEnabled(second.id, false))
        assertNull(playlists.setEnabled(first.id, false))

        // Deleting the active playlist hands "active" back to first. first was disabled at 261 and
        // must come back enabled.
        playlists.delete(second)
        val now = active()
        assertEquals(first.id, now.id)
        assertTrue(now.isEnabled)
        // The deleted playlist's channels are gone too.
        assertEquals(0, count(second, ContentType.LIVE))
    }

    @Test
    fun gzipGuideIsStoredAndNowNextComeBack() = runBlocking {
        val epg = EpgRepository(db)
        // The gz=1 query asks the stub for the gzip-compressed guide; a positive result means
        // programmes were stored.
        val result = epg.refreshEpg("${stub.baseUrl()}xmltv.php?username=demo&password=secret&gz=1")
        assertTrue(result.getOrThrow() > 0)
        val now = System.currentTimeMillis()
        val current = epg.observeNowPlaying(now).first()
        // Each of the three guide channels has a programme airing now.
        assertEquals(setOf("stub.news", "stub.world", "stub.sport"), current.map { it.epgChannelId }.toSet())
        val next = epg.observeNextUp(now).first()
        assertEquals(3, next.size)
        // Each "next" programme must start exactly when its channel's current one ends.
        next.forEach { n ->
            val airing = current.first { it.epgChannelId == n.epgChannelId }
            assertEquals(airing.endTimeMillis, n.startTimeMillis)
        }
        // A guide address that fails is not taken as loaded: asking for it again downloads again.
        val bad = "${stub.baseUrl()}xmltv.php?username=demo&password=nope"
        // Two calls must give two requests: a failed load is not remembered as done.
        epg.ensureLoaded(bad)
        epg.ensureLoaded(bad)
        assertEquals(2, stub.requests().count { it.contains("password=nope") })
    }

    @Test
    fun mergedViewCombinesSameNamedCategoriesOfTwoPlaylists() = runBlocking {
        playlists.addM3UPlaylist("M3U", m3uUrl, null)
        val a = active()
        playlists.addXtreamPlaylist("Xtream", stub.baseUrl(), "demo", "secret")
        val b = active()
        val ids = listOf(a.id, b.id)

        // Both playlists have News and Sports, yet each name appears only once.
        val rows = channels.observeMergedCategories(ids, ContentType.LIVE).first()
        assertEquals(listOf("News", "Sports"), rows.map { it.name })
        val browse = channels.observeBrowseCategories(ids, ContentType.LIVE, rows).first()
        // Browse rows are keyed by name, with the "__name__:" prefix, instead of by either
        // playlist's category id.
        assertEquals(listOf("__name__:News", "__name__:Sports"), browse.map { it.categoryId })
        val counts = channels.observeMergedGroupCounts(ids, ContentType.LIVE).first()
        // News counts 4: two channels (Stub News and Stub World) from each playlist, as the list
        // at 318 confirms. Sports counts 2: one from each.
        assertEquals(mapOf("__name__:News" to 4, "__name__:Sports" to 2), counts)
        val byName = channels.observeMergedCategoryCounts(ids, ContentType.LIVE).first()
        assertEquals(mapOf("News" to 4, "Sports" to 2), byName.associate { it.categoryId to it.total })

        // A category stored with an empty id still lists its channels (whose id reads '0').
        db.channelDao().insertCategories(listOf(Category(b.id, "", "Weather", 9, ContentType.LIVE)))
        db.channelDao().insertChannels(listOf(Channel(playlistId = b.id, streamId = "w", name = "Stub Weather", streamUrl = "${stub.baseUrl()}live/demo/secret/101.ts", categoryId = "")))
        // The lookup goes by category name across ids, with a.id given as its own argument.
        val weather = channels.observeChannelsInMergedCategory(ids, a.id, "Weather", ContentType.LIVE).first()
        assertEquals(listOf("Stub Weather"), weather.map { it.name })

        // Members as Home reads them: "playlistId\u001Fcategory" joined by "\u001E".
        val news = rows.first().members.split('\u001e').map { it.substringBefore('\u001f').toLong() to it.substringAfter('\u001f') }
        assertEquals(setOf(a.id to "News", b.id to "1"), news.toSet())
        // Looking channels up by those pairs yields each playlist's News and World channels.
        val items = channels.observeChannelsInCategories(news, ContentType.LIVE).first()
        assertEquals(listOf("Stub News", "Stub News", "Stub World", "Stub World"), items.map { it.name }.sorted())

        // Hiding one playlist's category leaves the other's in the merged row.
        channels.hideCategory(b.id, "1", ContentType.LIVE)
        val afterHide = channels.observeMergedCategories(ids, ContentType.LIVE).first().first { it.name == "News" }
        assertEquals("${a.id}\u001fNews", afterHide.members)
    }
}
