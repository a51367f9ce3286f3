/*
 * Runs Home from MainActivity on a 900×700 dp screen with the application's database, after setUp
 * adds an Xtream account from a ProviderStub server. Each test waits up to 20 seconds for an exact
 * number of nodes with a text, clicks by text, and types into the single editable field through
 * its SetText action. The tests cover the all-categories list, browsing a category, merged
 * categories of two playlists, search, favourites with their count, movie details, and hiding and
 * locking categories. One more test checks that an image loader does not retry an HTTPS poster
 * over plain HTTP.
 */
package com.custom.iptvplayer.ui.screens.home

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import coil.request.ImageRequest
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.resetDatabaseSingleton
import com.custom.iptvplayer.ui.MainActivity
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ProviderStub

/**
 * Home as the app starts it (MainActivity → "home"), on the real database, with an
 * Xtream account of the provider stand-in added through PlaylistRepository.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h700dp")
class HomeScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var stub: ProviderStub
    private lateinit var app: IPTVApplication

    @Before
    fun setUp() {
        stub = ProviderStub.start(0)
        app = ApplicationProvider.getApplicationContext()
        // getOrThrow makes a failed import fail setUp instead of leaving Home empty.
        runBlocking { app.playlistRepository.addXtreamPlaylist("Stub", stub.baseUrl(), "demo", "secret").getOrThrow() }
    }

    @After
    fun tearDown() {
        stub.stop()
        // Resets the database singleton so the next test's setUp starts without this account.
        resetDatabaseSingleton()
    }

    private fun await(text: String, count: Int = 1) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size == count }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Sets the one text field's text (performTextInput needs a newer Compose UI than the app's). */
    private fun type(text: String) =
        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    @Test
    fun postersAskedOverHttpsAreNotFetchedAgainOverPlainHttp() {
        // A server that closes every connection at once and notes any plain HTTP request.
        val server = ServerSocket(0)
        var plainRequest = false
        thread {
            // runCatching keeps the loop alive when accept throws; the loop stops once the socket
            // is closed.
            while (!server.isClosed) runCatching {
                server.accept().use {
                    // A plain HTTP request begins with "GET", so a first byte of 'G' marks one; a
                    // TLS handshake does not begin with that letter.
                    if (it.getInputStream().read() == 'G'.code) plainRequest = true
                }
            }
        }
        var done = false
        // The HTTPS handshake cannot complete because the server closes each connection at once,
        // so the error listener is expected to set done.
        val request = ImageRequest.Builder(app).data("https://127.0.0.1:${server.localPort}/logo/News.png")
            .listener(onError = { _, _ -> done = true }, onSuccess = { _, _ -> done = true }).build()
        app.newImageLoader().enqueue(request)
        // Idles the main looper on each check, so listener callbacks posted there get to run.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); done }
        server.close()
        // An HTTPS failure must not fall back to plain HTTP.
        assertFalse(plainRequest)
    }

    @Test
    fun allCategoriesListsEveryChannelOfTheType() {
        // Nothing chosen: the sidebar's "All categories" row is the selected one.
        await("Stub News")
        await("Stub World")
        await("Stub Sport")
    }

    @Test
    fun browsingACategoryListsItsChannels() {
        await("News")
        click("News")
        await("Stub World")
        // Sports' channel must disappear once News is selected.
        await("Stub Sport", 0)
    }

    @Test
    fun mergedCategoriesOfTwoPlaylistsAppearOnce() {
        runBlocking {
            app.playlistRepository.addM3UPlaylist(
                name = "Stub M3U", url = stub.baseUrl() + "get.php?username=demo&password=secret&type=m3u_plus", epgUrl = null,
            ).getOrThrow()
        }
        // "Show all playlists together" is on by default: the title names them all.
        await("All playlists")
        await("News")
        click("News")
        // Two "Stub News" rows, one from each playlist, appear in the single merged News category.
        await("Stub News", 2)
    }

    @Test
    fun searchFindsAChannel() {
        await("News")
        compose.onNodeWithContentDescription("Search").performClick()
        // Lower-case "world" matches "Stub World", so the search ignores case.
        type("world")
        await("Stub World")
        await("Stub News", 0)
    }

    @Test
    fun aStarredChannelShowsUnderFavouritesWithItsCount() {
        await("News")
        click("News")
        await("Stub World")
        // Stars the first channel listed under News; the favourites list below expects it to be
        // Stub News.
        compose.onAllNodesWithContentDescription("Add to favorites")[0].performClick()
        compose.waitUntil(20_000) {
            // Exactly one channel is starred once the change is stored.
            compose.onAllNodes(hasContentDescription("Remove from favorites")).fetchSemanticsNodes().size == 1
        }
        // Opens the category list, where the favourites row shows its count.
        compose.onNodeWithContentDescription("Categories").performClick()
        compose.waitUntil(20_000) {
            // The favourites row must show its label and the count 1 together.
            compose.onAllNodes(hasText("Избранное").and(hasText("1"))).fetchSemanticsNodes().size == 1
        }
        click("Избранное")
        await("Stub News")
        await("Stub World", 0)
    }

    @Test
    fun aMovieShowsItsInfoFromTheProvider() {
        await("Movies")
        click("Movies")
        await("Action")
        click("Action")
        await("Fast Test")
        click("Fast Test")
        // The scrollable list inside the details dialog; performScrollToNode fails if the text is
        // not found in it.
        val details = compose.onNode(hasScrollToIndexAction().and(hasAnyAncestor(isDialog())))
        details.performScrollToNode(hasText("A courier races a deadline across the city."))
        details.performScrollToNode(hasText("Director: Ann Director"))
    }

    @Test
    fun aHiddenCategoryLeavesHome() {
        await("Sports")
        // A long press opens the category's menu.
        compose.onNodeWithText("Sports").performTouchInput { longClick() }
        click("Hide category")
        await("Sports", 0)
        await("News")
    }

    @Test
    fun aCategoryLockedFromItsMenuAsksForThePin() {
        runBlocking { app.pinManager.setPin("1234") }
        await("Sports")
        compose.onNodeWithText("Sports").performTouchInput { longClick() }
        click("Lock category")
        compose.waitUntil(20_000) {
            // The Sports row carries the locked content description once the lock is stored.
            compose.onAllNodes(hasText("Sports").and(hasContentDescription("Заблокировано"))).fetchSemanticsNodes().size == 1
        }
        click("Sports")
        await("Enter PIN")
        // Still "All categories" behind the dialog: Sports alone shows once unlocked.
        await("Stub News")
        type("1234")
        click("Unlock")
        // After unlocking, only Sports' channels are shown.
        await("Stub News", 0)
        await("Stub Sport")
    }

    @Test
    fun aLockedCategoryOpensWithoutADialogOnceThePinIsCleared() {
        runBlocking {
            app.pinManager.setPin("1234")
            // In this Xtream account, Sports' category id is "2", the category of Stub Sport; the
            // PIN is cleared after the lock is set.
            app.pinManager.setCategoryLocked("2", true)
            app.pinManager.clearPin()
        }
        await("Stub Sport")
        click("Stub Sport")
        // The player's "Next channel" control appearing means playback opened without a PIN
        // dialog.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Next channel")).fetchSemanticsNodes().isNotEmpty() }
        await("Enter PIN", 0)
    }
}
