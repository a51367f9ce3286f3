/*
 * Opens screens from Home's More menu in MainActivity and checks what the settings screens store.
 * An M3U playlist from ProviderStub is added before each test. Hiding a category is checked in the
 * channel repository, the Movies switch in FeatureFlags and on Home, and the player choice in
 * PlayerPrefs. On a 640×320 dp screen, the Version row must scroll into view.
 */
package com.custom.iptvplayer.ui.screens.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.resetDatabaseSingleton
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.ui.MainActivity
import com.custom.iptvplayer.util.FeatureFlags
import com.custom.iptvplayer.util.PlayerPrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProviderStub

/** Settings, hidden categories and feature switches, reached from Home's menu. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Both are created when JUnit builds the test instance, so the server is already up when seed
     * runs. Each test gets a new instance and so its own port.
     */
    private val stub = ProviderStub.start(0)
    private val app = ApplicationProvider.getApplicationContext<IPTVApplication>()

    @Before fun seed() = runBlocking {
        app.playlistRepository.addM3UPlaylist(
            "Stub", stub.baseUrl() + "get.php?username=demo&password=secret&type=m3u_plus&output=ts", null,
        ).getOrThrow()
    }

    @After fun stop() {
        stub.stop()
        resetDatabaseSingleton()
    }

    /**
     * The number of nodes whose text is exactly [text]; 0 when there are none.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun waitFor(text: String) = compose.waitUntil(20_000) { count(text) > 0 }

    /** Opens Home's menu entry [item]. */
    private fun openFromHome(item: String) {
        // More only appears once Home has been drawn.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("More").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(item).performClick()
        compose.waitForIdle()
    }

    @Test fun hidingACategoryIsStored() {
        openFromHome("Hidden categories")
        waitFor("Sports")
        compose.onNodeWithText("Sports").performClick()
        // "1 of 2 hidden" shows the live list had two categories and that one of them is now
        // hidden.
        waitFor("1 of 2 hidden")
        // !! fails the test if no playlist is active.
        val pid = runBlocking { app.playlistRepository.activePlaylist.first()!!.id }
        val hidden = runBlocking { app.channelRepository.observeHidden(pid, ContentType.LIVE).first() }
        // The stored category id for this M3U playlist is expected to be the group name Sports
        // itself.
        assertEquals(listOf("Sports"), hidden.map { it.categoryId })
    }

    @Test fun featureSwitchTurnsTheHomeTabOff() {
        // Movies must first be seen on Home, so that the final count of 0 shows the switch removed
        // it, not that Home had not loaded.
        waitFor("Movies")
        openFromHome("Settings")
        compose.onNodeWithText("TV Channels").performClick()
        waitFor("Movies tab")
        compose.onNodeWithText("Movies tab").performClick()
        compose.waitForIdle()
        assertFalse(FeatureFlags(app).current.movies)
        // The first Back returns from TV Channels to Settings; the second returns to Home.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Live TV")
        assertEquals(0, count("Movies"))
    }

    @Test fun playerPickerStoresThePlayerPrefsMode() {
        openFromHome("Settings")
        compose.onNodeWithText("Player").performClick()
        // The row text is ○ followed by the mode's label.
        compose.onNodeWithText("○ " + PlayerPrefs.label(PlayerPrefs.EXTERNAL)).performClick()
        compose.waitForIdle()
        assertEquals(PlayerPrefs.EXTERNAL, PlayerPrefs(app).mode)
        // Once chosen, the label is shown on its own, without the ○.
        waitFor(PlayerPrefs.label(PlayerPrefs.EXTERNAL))
    }

    /**
     * The qualifiers give this test alone a 640×320 dp screen.
     */
    @Test @Config(qualifiers = "w640dp-h320dp")
    fun settingsScrollToTheLowerRowsOnAShortScreen() {
        openFromHome("Settings")
        // performScrollTo scrolls the nearest scrollable parent; assertIsDisplayed then fails if
        // Version still cannot be seen.
        compose.onNodeWithText("Version").performScrollTo().assertIsDisplayed()
    }
}
