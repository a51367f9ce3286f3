/*
 * Opens the TV guide from Home's More menu, after adding an M3U playlist from a ProviderStub
 * server and loading its guide into the application's database. The screen is 900×600 dp by
 * default. pick() opens the category menu by clicking its current label and selects another
 * category. count() and waitFor() count text nodes, matching substrings when asked. One test
 * checks that a category shows only its own channels and that a channel in a locked category asks
 * for the PIN. The other, on a phone-sized screen, checks that a show that has ended is left out.
 */
package com.custom.iptvplayer.ui.screens.epg

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.resetDatabaseSingleton
import com.custom.iptvplayer.ui.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProviderStub

/** The guide grid ("epg") reached from Home, on a playlist and guide served by the provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h600dp")
class EpgGuideScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Started when each test instance is created and stopped in stop().
     */
    private val stub = ProviderStub.start(0)
    private val app = ApplicationProvider.getApplicationContext<IPTVApplication>()

    @After fun stop() {
        stub.stop()
        // Resets the database singleton so the next test starts without this playlist.
        resetDatabaseSingleton()
    }

    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { count(text, substring) > 0 }

    /** Opens the category menu (its button shows [current]) and picks [category]. */
    private fun pick(current: String, category: String) {
        compose.onNodeWithText(current).performClick()
        waitFor(category)
        compose.onNodeWithText(category).performClick()
        compose.waitForIdle()
    }

    /** Adds the stand-in's M3U playlist and its guide, then opens the guide from Home's menu. */
    private fun openGuide() {
        runBlocking {
            app.playlistRepository.addM3UPlaylist(
                "Stub", stub.baseUrl() + "get.php?username=demo&password=secret&type=m3u_plus&output=ts", null,
            ).getOrThrow()
            // The guide is loaded before the screen opens, so programme rows are already stored;
            // the !! relies on the playlist having stored a guide address.
            app.epgRepository.refreshEpg(app.playlistRepository.activePlaylist.first()!!.epgUrl!!).getOrThrow()
        }
        // Waits for the More button, since Home may still be composing.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("More").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("TV guide").performClick()
        waitFor("TV Guide")
    }

    @Test fun listsTheCategorysChannelsWithProgrammesAndLockedChannelAsksForPin() {
        runBlocking {
            app.pinManager.setPin("1234")
            // The M3U's categories use their names as ids, so "Sports" locks the Sports category.
            app.pinManager.setCategoryLocked("Sports", true)
        }
        openGuide()

        pick("All channels", "News")
        // Programme titles read "<channel> at HH:mm", so a substring match shows News programmes
        // have loaded.
        waitFor("Stub World at", substring = true)
        assertEquals(1, count("Stub News"))
        assertEquals(1, count("Stub World"))
        // Stub Sport belongs to Sports, so it must not be listed under News.
        assertEquals(0, count("Stub Sport"))

        pick("News", "Sports")
        waitFor("Stub Sport")
        compose.onNodeWithText("Stub Sport").performClick()
        waitFor("Enter PIN")
        // The PIN dialog's message confirms the lock, not some other prompt.
        compose.onNodeWithText("This content is locked.").assertExists()
    }

    @Test @Config(qualifiers = "w360dp-h640dp")
    fun phoneListLeavesOutShowsThatHaveEnded() {
        // The stand-in's half-hour shows are titled by their UTC start; this one ended at the
        // last half hour, inside the guide's window, which starts half an hour before that.
        val slot = System.currentTimeMillis() / 1_800_000L * 1_800_000L
        val ended = "Stub News at " + SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(slot - 1_800_000L))
        openGuide()
        waitFor("Stub News at", substring = true)
        // The ended show must be absent while others of the same channel are shown.
        assertEquals(0, count(ended))
    }
}
