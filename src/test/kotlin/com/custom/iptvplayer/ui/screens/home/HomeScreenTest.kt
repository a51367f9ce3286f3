package com.custom.iptvplayer.ui.screens.home

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.ui.theme.IPTVPlayerTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProviderStub

/**
 * Home (J5-J9, J15, J16) on the real view model and database, with an Xtream account of the
 * provider stand-in added through PlaylistRepository.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h700dp")
class HomeScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private lateinit var stub: ProviderStub
    private lateinit var app: IPTVApplication
    private lateinit var vm: HomeViewModel
    private val played = mutableListOf<Channel>()
    private var pending: Pair<String, () -> Unit>? = null

    @Before
    fun setUp() {
        stub = ProviderStub.start(0)
        app = ApplicationProvider.getApplicationContext()
        runBlocking { app.playlistRepository.addXtreamPlaylist("Stub", stub.baseUrl(), "demo", "secret").getOrThrow() }
        vm = HomeViewModel(
            app.playlistRepository, app.channelRepository, app.epgRepository, app.pinManager,
            app.historyRepository, app.playerPrefs, app.features,
        )
    }

    @After
    fun tearDown() = stub.stop()

    private fun show() = compose.setContent {
        IPTVPlayerTheme {
            HomeScreen(
                viewModel = vm, onChannelClick = { played += it }, onSeriesClick = { played += it },
                onSettingsClick = {}, onMultiviewClick = {}, onCategoriesClick = {}, onAddPlaylist = {},
                onPendingUnlock = { id, go -> pending = id to go }, onHiddenCategoriesClick = {},
                downloadRepo = app.downloadRepository,
            )
        }
    }

    private fun await(text: String, count: Int = 1) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size == count }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun browsingACategoryListsItsChannelsAndPlaysOne() {
        show()
        await("News")
        click("News")
        await("Stub World")
        await("Stub Sport", 0)
        click("Stub News")
        assertEquals(listOf("Stub News"), played.map { it.name })
    }

    @Test
    fun mergedCategoriesOfTwoPlaylistsAppearOnce() {
        runBlocking {
            app.playlistRepository.addM3UPlaylist(
                name = "Stub M3U", url = stub.baseUrl() + "get.php?username=demo&password=secret&type=m3u_plus", epgUrl = null,
            ).getOrThrow()
        }
        vm.setCombined(true)
        show()
        await("All playlists")
        await("News")
        click("News")
        await("Stub News", 2)
    }

    @Test
    fun searchFindsAChannel() {
        show()
        await("News")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("world")
        await("Stub World")
        await("Stub News", 0)
    }

    @Test
    fun aStarredChannelShowsUnderFavouritesWithItsCount() {
        show()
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
        show()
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
        show()
        await("Sports")
        compose.onNodeWithText("Sports").performTouchInput { longClick() }
        click("Hide category")
        await("Sports", 0)
        await("News")
    }

    @Test
    fun aCategoryLockedFromItsMenuAsksForThePin() {
        runBlocking { app.pinManager.setPin("1234") }
        show()
        await("Sports")
        compose.onNodeWithText("Sports").performTouchInput { longClick() }
        click("Lock category")
        compose.waitUntil(15_000) { vm.isCategoryLocked("2") }
        click("Sports")
        assertEquals("2", pending?.first)
        await("Stub Sport", 0)
        pending!!.second()
        await("Stub Sport")
    }
}
