/*
 * Runs MainActivity's navigation through the compose test rule: opening a series and playing an
 * episode, setting a PIN in Settings and unlocking a locked category with it, and choosing the
 * external player so a stream is handed to another app. RoomOnLooperRule is the outer rule (order
 * 0), so stores are cleared and Room's disk work moves to a Looper thread before the activity
 * starts. Helpers wait up to 20 seconds for a text, click its first match and wait for idle.
 * playerVm's currentChannel shows whether built-in playback began.
 */
package com.custom.iptvplayer.ui.navigation

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.ui.MainActivity
import com.custom.iptvplayer.ui.ViewModelFactory
import com.custom.iptvplayer.ui.screens.player.PlayerViewModel
import com.custom.iptvplayer.util.PlayerPrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ProviderStub

/** Series, PIN gate and player mode through IPTVNavGraph, against the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class NavGraphTest {

    /**
     * Order 0 wraps the compose rule, so its before() runs before the activity is created and its
     * after() runs after the activity is gone.
     */
    @get:Rule(order = 0)
    val room = RoomOnLooperRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var stub: ProviderStub
    /**
     * A getter, since rule.activity only exists once the rule has launched the activity.
     */
    private val app get() = rule.activity.application as IPTVApplication

    /** The PlayerViewModel IPTVNavGraph shares, scoped to the activity. */
    private val playerVm get() = ViewModelProvider(rule.activity, ViewModelFactory(app))[PlayerViewModel::class.java]

    @Before
    fun setUp() {
        stub = ProviderStub.start(0)
    }

    @After
    fun tearDown() {
        stub.stop()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitFor(text)
        // onFirst, because a text such as "News" can appear on more than one node.
        rule.onAllNodesWithText(text).onFirst().performClick()
        rule.waitForIdle()
    }

    private fun openMenu(item: String) {
        // "News" appearing means Home has loaded the playlist, so the More menu can be opened.
        waitFor("News")
        rule.onNodeWithContentDescription("More").performClick()
        click(item)
    }

    private fun back() {
        // The back press goes through the dispatcher on the UI thread, as a real back press would.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    private fun addM3u(): Channel = runBlocking {
        val url = "${stub.baseUrl()}get.php?username=demo&password=secret&type=m3u_plus&output=ts"
        app.playlistRepository.addM3UPlaylist("Stub", url, null).getOrThrow()
        val id = app.playlistRepository.activePlaylist.first()!!.id
        // Returns the Stub News channel; its categoryId is what the PIN test locks.
        app.channelRepository.observeChannels(id).first().first { it.name == "Stub News" }
    }

    @Test
    fun seriesListsItsSeasonsAndTheTappedEpisodePlays() {
        runBlocking {
            // Passes the base URL without its trailing slash, so the account works either way.
            app.playlistRepository.addXtreamPlaylist("Stub", stub.baseUrl().trimEnd('/'), "demo", "secret").getOrThrow()
        }
        click("Series")
        click("Drama")
        click("Stub Street")
        waitFor("Pilot")
        // Switching to season 2 and back must show each season's episodes.
        click("Season 2")
        waitFor("New Season")
        click("Season 1")
        click("The Fence")

        rule.waitUntil(20_000) { playerVm.currentChannel.value != null }
        // The played channel's name joins series, season/episode and title with double spaces.
        assertEquals("Stub Street  S1E2  The Fence", playerVm.currentChannel.value?.name)
    }

    @Test
    fun pinSetInSettingsKeepsALockedChannelClosedUntilTheRightPin() {
        val news = addM3u()
        openMenu("Settings")
        click("Security PIN")
        rule.onNodeWithText("New PIN").type("1234")
        rule.onNodeWithText("Confirm PIN").type("1234")
        click("Save PIN")
        waitFor("PIN saved.")
        // Two back presses: from the PIN screen to Settings, then to Home.
        back()
        back()
        click("News")
        // The category is locked directly through pinManager, after the PIN exists.
        runBlocking { app.pinManager.setCategoryLocked(news.categoryId, true) }
        click("Stub News")
        waitFor("Enter PIN")
        // The dialog's only editable field is the PIN entry.
        rule.onNode(hasSetTextAction()).type("9999")
        click("Unlock")
        waitFor("Wrong PIN.")
        // A wrong PIN must not start playback.
        assertNull(playerVm.currentChannel.value)

        rule.onNode(hasSetTextAction()).type("1234")
        click("Unlock")
        rule.waitUntil(20_000) { playerVm.currentChannel.value != null }
        assertEquals("Stub News", playerVm.currentChannel.value?.name)
    }

    @Test
    fun externalPlayerModeIsStoredAndStartPlaybackHandsTheStreamOver() {
        val news = addM3u()
        openMenu("Settings")
        click("Player")
        // Clicks the external-player option by its label, shown with the "○ " prefix while not
        // selected.
        click("○ " + PlayerPrefs.label(PlayerPrefs.EXTERNAL))
        // A new PlayerPrefs instance reads the stored value, so this checks the choice was
        // written, not just held on screen.
        assertEquals(PlayerPrefs.EXTERNAL, PlayerPrefs(app).mode)
        back()

        // An installed video app that can take the stream.
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(news.streamUrl), "video/*")
        shadowOf(app.packageManager).addResolveInfoForIntent(view, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.player"; name = "org.example.player.Play" }
        })
        click("News")
        click("Stub News")

        // The stream goes out through a chooser intent, and the built-in player stays unused.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity?.action)
        assertNull(playerVm.currentChannel.value)
    }
}

