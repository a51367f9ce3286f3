package com.custom.iptvplayer.cast

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.TvStub

/**
 * Casting against the TV stand-in on 127.0.0.1: discovery goes to its SSDP port, never to
 * the multicast group.
 */
@RunWith(RobolectricTestRunner::class)
class CastHubTest {

    private lateinit var tv: TvStub
    private lateinit var hub: CastHub
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private val channel = Channel(
        playlistId = 1, streamId = "7", name = "News 24", categoryId = "1",
        streamUrl = "http://127.0.0.1:9/live/user/pass/7.ts", contentType = ContentType.LIVE
    )

    @Before
    fun setUp() {
        tv = TvStub.start(0, 0)
        DlnaController.ssdpHost = "127.0.0.1"
        DlnaController.ssdpPort = tv.ssdpPort()
        hub = CastHub.create(context)
    }

    @After
    fun tearDown() {
        hub.stopCasting()
        hub.release()
        tv.stop()
    }

    /** Runs the main looper (where CastHub's flows live) until [get] gives non-null. */
    private fun <T : Any> waitFor(what: String, get: () -> T?): T {
        // A wall-clock deadline: the test fails with the given description instead of hanging.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            // Runs queued main-looper work so that flow values posted there are visible before get
            // is read.
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun discover(roku: Boolean): CastHub.Device {
        hub.startSearching()
        return waitFor("the stand-in in the device list") {
            // Ids are this stand-in's own; TVs found in earlier tests stay listed.
            val id = if (roku) "roku:" + tv.serial() else tv.udn()
            hub.devices.value.firstOrNull { it.isDlna && it.id == id }
        }
    }

    @Test
    fun withoutPlayServicesThereIsNoChromecastAndTheRestGoesOn() {
        // The test expects no Chromecast controller here, while discovery of the TVs still
        // proceeds.
        assertNull(CastController.create(context))
        // The hub still lists, and casts to, the TVs.
        assertEquals("Stand-in TV 1 · Smart TV (DLNA)", discover(roku = false).description)
    }

    @Test
    fun rendererGetsTheChannelPlaysPausesAndStops() {
        val tvDevice = discover(roku = false)
        assertEquals("Living Room TV", tvDevice.name)
        hub.stopSearching()

        hub.castTo(tvDevice, channel, 0)
        // Waits on the renderer's own transport state rather than the hub's, then checks the exact
        // URI it received.
        waitFor("Play on the TV") { tv.transportState().takeIf { it == "PLAYING" } }
        assertEquals(channel.streamUrl, tv.lastUri())
        waitFor("connected and playing") { hub.remotePlaying.value.takeIf { it } }
        assertEquals("Living Room TV", hub.connectedTo.value)

        hub.togglePlayback()
        waitFor("Pause on the TV") { tv.transportState().takeIf { it == "PAUSED_PLAYBACK" } }
        assertFalse(hub.remotePlaying.value)

        hub.stopCasting()
        waitFor("Stop on the TV") { tv.transportState().takeIf { it == "STOPPED" } }
        // A null connectedTo means the hub dropped the session. Unit stands for success because
        // waitFor needs a non-null value.
        waitFor("disconnected") { if (hub.connectedTo.value == null) Unit else null }
    }

    @Test
    fun rokuPathReceivesTheLaunch() {
        val stick = discover(roku = true)
        assertEquals("Bedroom Stick", stick.name)
        assertEquals("Roku Stick 1", stick.description)

        hub.castTo(stick, channel, 0)
        val launch = waitFor("a launch on the stick") { tv.lastLaunch() }
        // Checks the recorded launch path's prefix here; the URL-encoded stream URL in it is
        // checked once the player runs.
        assertTrue(launch, launch.startsWith("launch/2213?"))
        waitFor("the stick's player running") { tv.playerState().takeIf { it == "play" } }
        assertTrue(launch.contains(java.net.URLEncoder.encode(channel.streamUrl, "UTF-8")))
        waitFor("connected and playing") { hub.remotePlaying.value.takeIf { it } }

        hub.togglePlayback()
        waitFor("Play key pauses") { tv.playerState().takeIf { it == "pause" } }
        hub.stopCasting()
        waitFor("Home key closes the player") { tv.playerState().takeIf { it == "close" } }
        // Toggling and stopping produced exactly one Play and one Home keypress, in that order.
        assertEquals(listOf("Play", "Home"), tv.keypresses())
    }
}
