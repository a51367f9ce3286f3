/*
 * Drives the playlists list and the add-playlist form in MainActivity against an M3U URL served by
 * ProviderStub. RoomOnLooperRule has order 0, so it wraps the Compose rule and is in effect before
 * the activity starts. The first test adds two playlists through the repository and switches to
 * First. It expects hiding the active playlist to be refused with a toast, then deletes First and
 * expects Second to be active and the only stored row. The second test submits the empty form,
 * expects the required-field error, then fills in the form and expects the new playlist to become
 * active with News on Home.
 */
package com.custom.iptvplayer.ui.screens.playlists

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.ui.MainActivity
import com.custom.iptvplayer.ui.navigation.RoomOnLooperRule
import com.custom.iptvplayer.ui.navigation.type
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.ProviderStub

/** Managing and adding playlists from the "playlists" and "add_playlist" routes. */
@RunWith(RobolectricTestRunner::class)
class PlaylistsScreenTest {

    @get:Rule(order = 0)
    val room = RoomOnLooperRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var stub: ProviderStub
    /**
     * A getter, because rule.activity only exists once the rule has launched it.
     */
    private val repo get() = (rule.activity.application as IPTVApplication).playlistRepository
    /**
     * get.php with the credentials in its query string, which the server answers with an M3U of
     * its catalogue.
     */
    private val m3u get() = "${stub.baseUrl()}get.php?username=demo&password=secret&type=m3u_plus&output=ts"

    @Before
    fun setUp() {
        stub = ProviderStub.start(0)
    }

    @After
    fun tearDown() {
        stub.stop()
    }

    /**
     * Waits up to 20 s for the text, then clicks the first match, since a label can match more
     * than one node.
     */
    private fun click(text: String) {
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText(text).onFirst().performClick()
        rule.waitForIdle()
    }

    /**
     * Reads the active playlist once; null when there is none.
     */
    private fun activeName() = runBlocking { repo.activePlaylist.first()?.name }

    @Test
    fun switchesRefusesToHideTheActiveOneAndDeletes() {
        runBlocking {
            repo.addM3UPlaylist("First", m3u, null).getOrThrow()
            repo.addM3UPlaylist("Second", m3u, null).getOrThrow()
        }
        rule.waitUntil(20_000) { rule.onAllNodesWithText("News").fetchSemanticsNodes().isNotEmpty() }
        // News on Home shows that the playlists have loaded before the menu is opened.
        rule.onNodeWithContentDescription("More").performClick()
        click("Playlists")

        click("Switch")
        // Switch on the first row must make First the active playlist.
        rule.waitUntil(20_000) { activeName() == "First" }
        // The switch is tapped once the list shows First as shown on home, as switching made it.
        rule.waitUntil(20_000) {
            rule.onAllNodes(hasContentDescription("Show First on home") and isOn()).fetchSemanticsNodes().isNotEmpty()
        }
        // Tapping the switch of the active playlist must not hide it. The only check is that the
        // toast text starts with "The active playlist".
        rule.onNodeWithContentDescription("Show First on home").performClick()
        rule.waitUntil(20_000) { ShadowToast.getTextOfLatestToast()?.startsWith("The active playlist") == true }

        rule.onNodeWithContentDescription("Delete First").performClick()
        // Confirms the deletion in the dialog that the row's Delete button opened.
        click("Delete")
        rule.waitUntil(20_000) { activeName() == "Second" }
        // After the delete, Second is active and is the only row left in the database.
        assertEquals(listOf("Second"), runBlocking { repo.db.playlistDao().getAll() }.map { it.name })
    }

    @Test
    fun addShowsTheBlankFieldErrorThenAddsTheStandInsPlaylist() {
        click("Add playlist")
        // hasClickAction narrows the match to the clickable node with this text.
        rule.onNode(hasText("Add") and hasClickAction()).performClick()
        rule.waitUntil(20_000) {
            rule.onAllNodesWithText("Name and URL are required.").fetchSemanticsNodes().isNotEmpty()
        }

        rule.onNodeWithText("Name").type("Stub")
        rule.onNodeWithText("Playlist URL").type(m3u)
        rule.onNode(hasText("Add") and hasClickAction()).performClick()

        // Adding the playlist makes it the active one, and its News category then appears.
        rule.waitUntil(20_000) { activeName() == "Stub" }
        rule.waitUntil(20_000) { rule.onAllNodesWithText("News").fetchSemanticsNodes().isNotEmpty() }
    }
}

