package com.custom.iptvplayer.ui.screens.player

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.Display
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import stubs.ProviderStub

/** The player screen (J11, J22, J23) on the shared PlayerViewModel, streams from the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var stub: ProviderStub
    private lateinit var app: IPTVApplication
    private lateinit var vm: PlayerViewModel
    private lateinit var list: List<Channel>

    @Before
    fun setUp() {
        stub = ProviderStub.start(0)
        app = ApplicationProvider.getApplicationContext()
        // The activity's shared PlayerViewModel, the one IPTVNavGraph hands to every screen.
        vm = ViewModelProvider(compose.activity, ViewModelFactory(app))[PlayerViewModel::class.java]
        list = listOf(101L to "Stub News", 102L to "Stub World", 103L to "Stub Sport").map { (id, name) ->
            Channel(id, 1, "$id", name, streamUrl = "${stub.baseUrl()}live/demo/secret/$id.ts", categoryId = "1")
        }
        vm.setChannelList(list)
    }

    @After
    fun tearDown() {
        resetDatabaseSingleton()
        stub.stop()
    }

    private fun show(channel: Channel) {
        vm.play(channel)
        compose.setContent { PlayerScreen(onBack = {}, viewModel = vm) }
        compose.waitForIdle()
    }

    private fun playing() = vm.exoPlayer.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun playingAChannelPreparesItsUrlAndZapsThroughTheList() {
        show(list[0])
        assertEquals(list[0].streamUrl, playing())
        compose.onNodeWithText("Stub News").assertExists()

        compose.onNodeWithContentDescription("Next channel").performClick()
        assertEquals("Stub World", vm.currentChannel.value?.name)
        assertEquals(list[1].streamUrl, playing())
        compose.onNodeWithContentDescription("Previous channel").performClick()
        compose.onNodeWithContentDescription("Previous channel").performClick()
        // From the first channel, previous wraps round to the last one.
        assertEquals("Stub Sport", vm.currentChannel.value?.name)
        compose.onNodeWithText("Stub Sport").assertExists()
    }

    @Test
    fun aFailingStreamShowsTheFriendlyErrorAndReloadRetries() {
        val missing = Channel(9, 1, "999", "Lost Film", streamUrl = "${stub.baseUrl()}movie/demo/secret/999.mp4",
            categoryId = "10", contentType = ContentType.MOVIE)
        show(missing)
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("isn't available", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        val asked = stub.requests().count { "/999.mp4" in it }
        compose.onNodeWithText("Try again").performClick()
        compose.waitUntil(15_000) { stub.requests().count { "/999.mp4" in it } > asked }
        assertEquals(missing.streamUrl, playing())
    }

    @Test
    fun aPipBroadcastZapsAndToggles() {
        show(list[0])
        app.sendBroadcast(Intent(PlaybackService.ACTION_PIP_NEXT))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Stub World", vm.currentChannel.value?.name)
        app.sendBroadcast(Intent(PlaybackService.ACTION_PIP_PREV))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Stub News", vm.currentChannel.value?.name)
    }

    @Test
    fun aPresentationDisplayGetsTheVideo() {
        val id = ShadowDisplayManager.addDisplay("w960dp-h540dp", "HDMI TV")
        val dm = app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        shadowOf(dm.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        show(list[0])
        compose.waitUntil(5_000) { ShadowDialog.getLatestDialog() is TvPresentation }
        val tv = ShadowDialog.getLatestDialog() as TvPresentation
        assertTrue(tv.isShowing)
        assertEquals(id, tv.display.displayId)
        assertTrue(vm.tvActive)
        compose.onNodeWithText("Show video on the phone").performClick()
        compose.waitForIdle()
        assertTrue(!tv.isShowing && !vm.tvActive)
    }
}
