/*
 * Starts MainActivity through a compose rule and checks Home's text. With an empty database, Home
 * offers to add a playlist. After an M3U playlist from a ProviderStub server is added through the
 * application's repository, the playlist's name appears within 30 seconds. tearDown resets the
 * database singleton, so the playlist added in one test does not reach the other.
 */
package com.custom.iptvplayer.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.resetDatabaseSingleton
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProviderStub

/** The launcher activity starts the app and shows Home. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = resetDatabaseSingleton()

    @Test fun withoutPlaylistHomeOffersToAddOne() {
        compose.onNodeWithText("No playlist yet").assertExists()
        compose.onNodeWithText("Add playlist").assertExists()
    }

    @Test fun withPlaylistHomeShowsTheActiveOne() {
        val provider = ProviderStub.start(0)
        try {
            val app = compose.activity.application as IPTVApplication
            val url = provider.baseUrl() + "get.php?username=demo&password=secret&type=m3u_plus"
            assertTrue(runBlocking { app.playlistRepository.addM3UPlaylist("Stub TV", url, null) }.isSuccess)
            // Home updates from the database asynchronously, so this waits until at least one node
            // shows the name.
            compose.waitUntil(30_000) { compose.onAllNodesWithTextCount("Stub TV") > 0 }
            println("Home shows the active playlist \"Stub TV\" from " + provider.baseUrl())
        } finally {
            // Stops the server even when the wait above times out.
            provider.stop()
        }
    }

    /**
     * Counts matching nodes without failing when there are none, which waitUntil needs.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
