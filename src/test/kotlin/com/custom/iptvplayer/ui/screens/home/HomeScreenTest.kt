package com.custom.iptvplayer.ui.screens.home

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.resetDatabaseSingleton
import com.custom.iptvplayer.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProviderStub

/**
 * Home (J5-J9, J15, J16) as the app starts it (MainActivity → "home"), on the real database, with an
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
        runBlocking { app.playlistRepository.addXtreamPlaylist("Stub", stub.baseUrl(), "demo", "secret").getOrThrow() }
    }

    @After
    fun tearDown() {
        stub.stop()
        resetDatabaseSingleton()
    }

    private fun await(text: String, count: Int = 1) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size == count }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun browsingACategoryListsItsChannels() {
        await("News")
        click("News")
        await("Stub World")
        await("Stub Sport", 0)
    }

    @Test
    fun mergedCategoriesOfTwoPlaylistsAppearOnce() {
        runBlocking {
            app.playlistRepository.addM3UPlaylist(
                name = "Stub M3U", url = stub.baseUrl() + "get.php?username=demo&password=secret&type=m3u_plus", epgUrl = null,
            ).getOrThrow()
        }
        await("Stub M3U")
        click("Stub M3U")
        click("Show all playlists together")
        await("All playlists")
        await("News")
        click("News")
        await("Stub News", 2)
    }

    @Test
    fun searchFindsAChannel() {
        await("News")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("world")
        await("Stub World")
        await("Stub News", 0)
    }

    @Test
    fun aStarredChannelShowsUnderFavouritesWithItsCount() {
        await("News")
        click("News")
        await("Stub World")
        compose.onAllNodesWithContentDescription("Add to favorites")[0].performClick()
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasContentDescription("Remove from favorites")).fetchSemanticsNodes().size == 1
        }
        compose.onNodeWithContentDescription("Categories").performClick()
        compose.waitUntil(15_000) {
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
        await("A courier races a deadline across the city.")
        await("Director: Ann Director")
    }

    @Test
    fun aHiddenCategoryLeavesHome() {
        await("Sports")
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
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Sports").and(hasContentDescription("Заблокировано"))).fetchSemanticsNodes().size == 1
        }
        click("Sports")
        await("Enter PIN")
        await("Stub Sport", 0)
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        click("Unlock")
        await("Stub Sport")
    }
}
