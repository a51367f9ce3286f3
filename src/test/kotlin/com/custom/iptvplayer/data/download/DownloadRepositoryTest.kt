/*
 * Tests the download path end to end under Robolectric. A ProviderStub HTTP server serves episode
 * files and DownloadRepository queues them. runService then starts DownloadService from the intent
 * the repository handed to the shadow application, and polls nextPending until the queue is empty.
 * Each test reads the single stored row through rows() and compares its status, folder and bytes
 * with stubs/media/clip.mp4. The tests cover a finished download and its deletion, resuming from a
 * part file, failing after three not-found replies, and playing the finished file in the built-in
 * player.
 */
package com.custom.iptvplayer.data.download

import android.app.DownloadManager
import android.net.Uri
import android.os.Looper
import androidx.media3.common.Player
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ApplicationProvider
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.Episode
import com.custom.iptvplayer.resetDatabaseSingleton
import com.custom.iptvplayer.ui.ViewModelFactory
import com.custom.iptvplayer.ui.navigation.startPlayback
import com.custom.iptvplayer.ui.screens.player.PlayerViewModel
import com.custom.iptvplayer.util.PlayerPrefs
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ProviderStub

@RunWith(RobolectricTestRunner::class)
class DownloadRepositoryTest {
    private lateinit var stub: ProviderStub
    private lateinit var app: IPTVApplication
    private lateinit var repo: DownloadRepository
    /**
     * Expected content of every successful download, read relative to the test's working
     * directory; assertArrayEquals compares the stored file byte for byte against it.
     */
    private val clip = File("stubs/media/clip.mp4").readBytes()
    /**
     * Series passed along with every queued episode; each Episode below carries its own address,
     * built from the stub's base URL.
     */
    private val series = Channel(playlistId = 1, streamId = "301", name = "Stub Street", streamUrl = "", categoryId = "20")

    @Before
    fun setUp() {
        // A new server per test, so the request log read by stub.requests() only holds this test's
        // requests.
        stub = ProviderStub.start(0)
        app = ApplicationProvider.getApplicationContext()
        // Taken from the application, so that the queue runService polls with nextPending is the
        // one DownloadService works off.
        repo = app.downloadRepository
    }

    @After
    fun tearDown() {
        stub.stop()
        // Drops the database so the next test starts with no download rows; rows().single() in
        // runService would fail if an earlier test's row were left.
        resetDatabaseSingleton()
    }

    /**
     * Snapshot of the downloads flow: only its first emission is read.
     */
    private fun rows() = runBlocking { repo.downloads.first() }

    /**
     * The id picks the file the stub is asked for: 3011, 3012 and 3021 are expected to be served,
     * and 9999 is expected to get not-found replies.
     */
    private fun queueEpisode(id: String) =
        repo.enqueueEpisode(app, series, Episode(id, "Pilot", 1, 1, "${stub.baseUrl()}series/demo/secret/$id.mp4"))

    /** Runs DownloadService for the intent the repository started, until the queue is worked off. */
    private fun runService(): DownloadState {
        // Fails here if enqueueEpisode did not start DownloadService; nextStartedService also
        // takes the intent off the shadow's list.
        val intent = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, intent.component?.className)
        // startCommand returns before the queue is worked off, so the loop below waits.
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 40_000
        // Polls every 100 ms and gives up after 40 seconds, so a stuck download ends in failed
        // assertions instead of a hung test.
        while (repo.nextPending() != null && System.currentTimeMillis() < deadline) Thread.sleep(100)
        return rows().single()
    }

    @Test
    fun queuedEpisodeDownloadsIntoDownloadsFolderAndDeleteRemovesIt() {
        queueEpisode("3011")
        val state = runService()
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, state.status)
        assertTrue(state.done)
        // The finished file lands directly in repo.dir(), not in a subfolder.
        assertEquals(repo.dir(), state.file!!.parentFile)
        assertArrayEquals(clip, state.file!!.readBytes())

        // delete must remove both the row and the file on disk; the next two assertions check
        // each.
        repo.delete(state.item)
        assertTrue(rows().isEmpty())
        assertFalse(state.file!!.exists())
    }

    @Test
    fun partialFileResumesWithRange() {
        queueEpisode("3012")
        // Writes the first 1000 bytes into the pending item's part file before the service runs.
        // The service should then request only the rest and append it, giving the full clip.
        repo.partFile(repo.nextPending()!!).writeBytes(clip.copyOf(1000))
        val state = runService()
        assertTrue(state.done)
        // The stub logs each request as method, path and Range header; "bytes=1000-" matches the
        // 1000 bytes already written.
        assertTrue(stub.requests().contains("GET /series/demo/secret/3012.mp4 Range: bytes=1000-"))
        assertArrayEquals(clip, state.file!!.readBytes())
    }

    @Test
    fun threeNotFoundRepliesFailTheTitle() {
        // The stub has no file with this id, so every request gets not-found.
        queueEpisode("9999")
        val state = runService()
        assertEquals(DownloadManager.STATUS_FAILED, state.status)
        // Exactly three attempts are expected before the row is marked STATUS_FAILED.
        assertEquals(3, stub.requests().count { it.startsWith("GET /series/demo/secret/9999.mp4") })
    }

    @Test
    fun finishedFilePlaysInBuiltInPlayerEvenInExternalMode() {
        queueEpisode("3021")
        val file = runService().file!!
        // External mode is switched on only after the download, so the check is that a local file
        // URI still goes to the built-in player.
        app.playerPrefs.mode = PlayerPrefs.EXTERNAL
        val vm = ViewModelFactory(app).create(PlayerViewModel::class.java)
        // A bare controller whose graph has empty "home" and "player" destinations, enough for
        // startPlayback to navigate without any screen content.
        val nav = NavHostController(app).apply {
            navigatorProvider.addNavigator(ComposeNavigator())
            graph = createGraph(startDestination = "home") { composable("home") {}; composable("player") {} }
        }
        val ch = Channel(
            playlistId = 1, streamId = "3021", name = "New Season", streamUrl = Uri.fromFile(file).toString(),
            categoryId = "20", contentType = ContentType.SERIES,
        )
        // The application is passed for both context arguments.
        startPlayback(app, app, vm, nav, listOf(ch), ch)
        // Reaching "player" shows startPlayback chose the built-in player despite EXTERNAL mode.
        assertEquals("player", nav.currentDestination?.route)
        val deadline = System.currentTimeMillis() + 20_000
        // Waits up to 20 seconds until the player is ready or reports an error, whichever comes
        // first.
        while (vm.exoPlayer.playbackState != Player.STATE_READY && vm.exoPlayer.playerError == null &&
            System.currentTimeMillis() < deadline
        ) {
            // Also moves Robolectric's clock, which the player's own thread waits on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Real time passes too, for the player's own thread.
            Thread.sleep(50)
        }
        assertEquals(null, vm.exoPlayer.playerError)
        assertEquals(Player.STATE_READY, vm.exoPlayer.playbackState)
        // The item loaded is the file itself, not some other address.
        assertEquals(Uri.fromFile(file), vm.exoPlayer.currentMediaItem?.localConfiguration?.uri)
        // Releases the player so its threads do not outlive the test.
        vm.exoPlayer.release()
    }
}
