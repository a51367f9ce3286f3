/*
 * Drives the player screen in MainActivity under Robolectric, against a ProviderStub HTTP server
 * on a free loopback port. setUp adds that server as a playlist through addXtreamPlaylist before
 * each test, and tearDown stops the server and resets the database singleton after it. Each test
 * first goes from Home into News and opens Stub News through playStubNews. It then checks the
 * result both in the Compose tree and in the activity's PlayerViewModel. The checks cover the URL
 * given to the ExoPlayer, zapping and wrap-round, the error text and retry for refused streams,
 * picture-in-picture broadcasts, and handing video to a presentation display.
 */
package com.custom.iptvplayer.ui.screens.player

import android.content.Intent
import android.os.Looper
import android.view.Display
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.resetDatabaseSingleton
import com.custom.iptvplayer.ui.MainActivity
import com.custom.iptvplayer.ui.ViewModelFactory
import java.time.Duration
import java.util.function.Consumer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.internal.DisplayConfig
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import stubs.ProviderStub

/**
 * The player screen, reached from Home as the app does, with an Xtream account of
 * the provider stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var stub: ProviderStub
    private lateinit var app: IPTVApplication
    private lateinit var vm: PlayerViewModel

    @Before
    fun setUp() {
        // Port 0 lets the system pick any free port. baseUrl() then reports the port actually
        // bound, which is why every expected URL below is built from it.
        stub = ProviderStub.start(0)
        app = ApplicationProvider.getApplicationContext()
        // runBlocking holds setUp until the playlist is stored, and getOrThrow fails setUp at once
        // on an error, instead of leaving a later waitUntil to time out.
        runBlocking { app.playlistRepository.addXtreamPlaylist("Stub", stub.baseUrl(), "demo", "secret").getOrThrow() }
        // The activity's shared PlayerViewModel, the one IPTVNavGraph hands to the player screen.
        vm = ViewModelProvider(compose.activity, ViewModelFactory(app))[PlayerViewModel::class.java]
    }

    @After
    fun tearDown() {
        // The server is stopped first and the database singleton is then cleared, so the next
        // test's application does not reuse this test's database.
        stub.stop()
        resetDatabaseSingleton()
    }

    /** Home → News → Stub News, which opens the player. */
    private fun playStubNews() {
        // waitUntil polls the semantics tree for up to 20 seconds, because the News category only
        // appears once the playlist added in setUp has loaded.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("News")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("News").performClick()
        // News's own list, no longer "All categories" with Stub Sport.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("Stub World")).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(hasText("Stub Sport")).fetchSemanticsNodes().isEmpty()
        }
        compose.onNodeWithText("Stub News").performClick()
        // The player counts as open once its Next channel control is in the tree.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasContentDescription("Next channel")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * The URI of the item the player was last given. Because toString() is applied to a nullable
     * Uri, this gives the text "null" when there is no item rather than throwing.
     */
    private fun playing() = vm.exoPlayer.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun playingAChannelPreparesItsUrlAndZapsThroughTheList() {
        playStubNews()
        // Live URLs take the form base + live/USER/PASS/ID.ts, with the credentials from setUp, so
        // 101 is the id the app uses for Stub News.
        assertEquals("${stub.baseUrl()}live/demo/secret/101.ts", playing())
        compose.onNodeWithText("Stub News").assertExists()

        // Next moves from 101 to 102, which the UI shows as Stub World.
        compose.onNodeWithContentDescription("Next channel").performClick()
        assertEquals("${stub.baseUrl()}live/demo/secret/102.ts", playing())
        compose.onNodeWithText("Stub World").assertExists()
        // The first Previous goes from 102 back to 101, the first channel. The second must wrap
        // round to the category's last channel.
        compose.onNodeWithContentDescription("Previous channel").performClick()
        compose.onNodeWithContentDescription("Previous channel").performClick()
        // From the first channel of the category, previous wraps round to its last one.
        assertEquals("Stub World", vm.currentChannel.value?.name)
    }

    @Test
    fun aFailingStreamShowsTheFriendlyErrorAndReloadRetries() {
        playStubNews()
        // A movie row built by hand rather than read from the playlist. Its id 999 is expected to
        // be refused by the server, so loading it must fail.
        val missing = Channel(9, 1, "999", "Lost Film", streamUrl = "${stub.baseUrl()}movie/demo/secret/999.mp4",
            categoryId = "10", contentType = ContentType.MOVIE)
        // play runs on the UI thread, the thread the activity's player is used from.
        compose.runOnUiThread { vm.play(missing) }
        // ExoPlayer retries a failed load a few times on the (paused) system clock first.
        compose.waitUntil(30_000) {
            // Robolectric's main looper is paused, so each poll moves its clock on by one second
            // and runs whatever falls due, letting the retry delays elapse.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // substring = true because the friendly message may carry more text around this
            // sentence.
            compose.onAllNodes(hasText("This stream isn't available right now.", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
        // Counts the requests for the file before Try again, so any later request must come from
        // the retry.
        val asked = stub.requests().count { "/999.mp4" in it }
        compose.onNodeWithText("Try again").performClick()
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // requests() logs every request the server got, so a count above the earlier one shows
            // that Try again went back to the server.
            stub.requests().count { "/999.mp4" in it } > asked
        }
    }

    @Test
    fun aMissingLiveStreamIsTriedAsHlsThenShowsTheFriendlyError() {
        playStubNews()
        // A live channel with an unknown id. Besides the .ts URL it is given, the app is expected
        // to request the same path ending in .m3u8 before it reports the error.
        val missing = Channel(9, 1, "999", "Lost Live", streamUrl = "${stub.baseUrl()}live/demo/secret/999.ts", categoryId = "1")
        compose.runOnUiThread { vm.play(missing) }
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.onAllNodes(hasText("This stream isn't available right now.", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
        // The request log shows the second attempt: same user, password and id, with the HLS
        // extension.
        assertTrue(stub.requests().any { "/live/demo/secret/999.m3u8" in it })
    }

    @Test
    fun aPipBroadcastZapsAndToggles() {
        playStubNews()
        // Both broadcasts are handled in one pass, before the stand-in's short live clip can end.
        app.sendBroadcast(Intent(PlaybackService.ACTION_PIP_NEXT))
        app.sendBroadcast(Intent(PlaybackService.ACTION_PIP_PLAY_PAUSE))
        // idle() runs both queued broadcast receivers on the main looper; neither takes effect
        // before this.
        shadowOf(Looper.getMainLooper()).idle()
        // Next from Stub News lands on Stub World, as the on-screen button does.
        assertEquals("Stub World", vm.currentChannel.value?.name)
        // Pause on live TV starts the timeshift recording.
        assertEquals(PlayerViewModel.LiveMode.PAUSED, vm.liveMode.value)
    }

    @Test
    fun aPresentationDisplayGetsTheVideo() {
        // addDisplay takes Robolectric resource qualifiers, here a 960×540 dp display named HDMI
        // TV, and returns its display id.
        val id = ShadowDisplayManager.addDisplay("w960dp-h540dp", "HDMI TV")
        // An external (type 2) presentation display, as an HDMI TV is; Robolectric's setter for
        // the type is package-private.
        ShadowDisplayManager::class.java
            .getDeclaredMethod("changeDisplay", Int::class.java, Consumer::class.java)
            .apply { isAccessible = true }
            .invoke(null, id, Consumer<DisplayConfig> { it.type = 2; it.flags = Display.FLAG_PRESENTATION })
        // The external display is in place before the player opens.
        playStubNews()
        // getLatestDialog gives the last dialog Robolectric saw created. Once it is a
        // TvPresentation, the player has put the video on the external display.
        compose.waitUntil(20_000) { ShadowDialog.getLatestDialog() is TvPresentation }
        val tv = ShadowDialog.getLatestDialog() as TvPresentation
        assertTrue(tv.isShowing && vm.tvActive)
        // The presentation must sit on the added display, not on the default one.
        assertEquals(id, tv.display.displayId)
        compose.onNodeWithText("Show video on the phone").performClick()
        // waitForIdle lets the click's effects settle. Both the dialog and vm.tvActive must then
        // be off.
        compose.waitForIdle()
        assertFalse(tv.isShowing || vm.tvActive)
    }
}
