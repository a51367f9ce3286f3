/*
 * Tests PlayerViewModel without any UI. The view model comes from a private ViewModelStore and
 * plays streams from a ProviderStub on a free loopback port. One test seeds watch history and
 * checks where a movie starts. The other pauses a live channel, expects timeshift.ts in the cache
 * to fill and keep growing during delayed playback, then returns to live. tearDown stops the
 * player before clearing the store and resetting the database, and only then stops the server.
 */
package com.custom.iptvplayer.ui.screens.player

import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.WatchHistory
import com.custom.iptvplayer.resetDatabaseSingleton
import com.custom.iptvplayer.ui.ViewModelFactory
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ProviderStub

/** Resume and timeshift through PlayerViewModel, streams from the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {

    private lateinit var stub: ProviderStub
    private lateinit var app: IPTVApplication
    private lateinit var vm: PlayerViewModel
    /**
     * A store owned by the test, so store.clear() in tearDown ends the view model's life without
     * an activity.
     */
    private val store = ViewModelStore()

    @Before
    fun setUp() {
        stub = ProviderStub.start(0)
        app = ApplicationProvider.getApplicationContext()
        vm = ViewModelProvider(store, ViewModelFactory(app))[PlayerViewModel::class.java]
    }

    @After
    fun tearDown() {
        vm.stop()
        store.clear()
        resetDatabaseSingleton()
        stub.stop()
    }

    /**
     * Runs the main looper and sleeps 50 ms in turns for up to 20 seconds of wall time, because
     * the server and the player's loading work run on other threads. The final assertTrue fails
     * the test if the condition never held.
     */
    private fun idleUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(what())
    }

    private fun playing() = vm.exoPlayer.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun aMovieStoppedPast15sResumes5sEarlier() {
        val url = "${stub.baseUrl()}movie/demo/secret/201.mp4"
        val movie = Channel(7, 1, "201", "Fast Test", streamUrl = url, categoryId = "10",
            contentType = ContentType.MOVIE)
        runBlocking {
            // History says the movie was left at 30 000 ms of 120 000. Since that is past 15 s,
            // the test expects playback to begin at 30 000 − 5 000 = 25 000 ms.
            app.historyRepository.upsert(WatchHistory(url, 1, 7, "201", "Fast Test", null, "10", "MOVIE",
                30_000, 120_000, System.currentTimeMillis()))
        }
        var startedAt = -1L
        vm.exoPlayer.addListener(object : Player.Listener {
            // Records the position when the item changes, which is the start position the player
            // was given.
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                startedAt = vm.exoPlayer.currentPosition
            }
        })
        vm.play(movie)
        idleUntil { playing() == url }
        assertEquals(25_000L, startedAt)
    }

    @Test
    fun pausingLiveRecordsAndPlayResumesFromTheRecording() {
        val live = Channel(101, 1, "101", "Stub News", streamUrl = "${stub.baseUrl()}live/demo/secret/101.ts",
            categoryId = "1")
        vm.play(live)
        // Pausing live must switch to PAUSED straight away. The recording is then waited for until
        // it has bytes.
        vm.togglePlayPause()
        assertEquals(PlayerViewModel.LiveMode.PAUSED, vm.liveMode.value)
        val recording = File(app.cacheDir, "timeshift.ts")
        idleUntil { recording.length() > 0 }

        // Playing again switches to DELAYED and to the recording's file URI. The growth check
        // after it shows that recording continues while the file plays.
        vm.togglePlayPause()
        assertEquals(PlayerViewModel.LiveMode.DELAYED, vm.liveMode.value)
        assertEquals(Uri.fromFile(recording).toString(), playing())
        val grown = recording.length()
        idleUntil { recording.length() > grown }

        // goLive must return to the channel's own stream URL.
        vm.goLive()
        assertEquals(PlayerViewModel.LiveMode.LIVE, vm.liveMode.value)
        assertEquals(live.streamUrl, playing())
    }
}
