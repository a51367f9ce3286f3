package com.custom.iptvplayer.ui.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.ui.ViewModelFactory
import com.custom.iptvplayer.ui.screens.epg.EpgScreen
import com.custom.iptvplayer.ui.screens.home.HomeScreen
import com.custom.iptvplayer.ui.screens.home.HomeViewModel
import com.custom.iptvplayer.ui.screens.parental.UnlockPinDialog
import com.custom.iptvplayer.ui.screens.player.PlayerScreen
import com.custom.iptvplayer.ui.screens.player.PlayerViewModel
import com.custom.iptvplayer.ui.screens.playlists.AddPlaylistScreen
import com.custom.iptvplayer.ui.screens.playlists.PlaylistsScreen
import com.custom.iptvplayer.ui.screens.series.SeriesScreen
import com.custom.iptvplayer.ui.screens.settings.SettingsScreen
import com.custom.iptvplayer.util.openInExternalPlayer

/**
 * Root navigation graph for the app.
 *
 * Routes:
 * - "home"       → HomeScreen
 * - "player"     → PlayerScreen (full-screen)
 * - "series"     → SeriesScreen
 * - "playlists"  → PlaylistsScreen
 * - "add_playlist" → AddPlaylistScreen
 * - "epg"        → EpgScreen
 * - "settings"   → SettingsScreen
 * - "hide_categories" → hide/show categories
 * - "features"   → FeaturesScreen
 * - "set_pin"    → SetPinScreen
 */
@Composable
fun IPTVNavGraph(app: IPTVApplication) {
    val navController = rememberNavController()
    // Remembered so the factory is built once, not on every recomposition.
    val factory       = remember { ViewModelFactory(app) }
    // Created outside the NavHost, so the home, series, EPG and player destinations all share one
    // PlayerViewModel, and the list and channel set in startPlayback are still there when "player"
    // opens.
    val playerVm: PlayerViewModel = viewModel(factory = factory)

    // Holds the series to show detail for (passed from Home)
    val selectedSeries = remember { mutableStateOf<com.custom.iptvplayer.data.model.Channel?>(null) }
    // A PIN-gate for a locked channel awaiting unlock: (label, onUnlocked)
    val pendingUnlock  = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    
    // Get context from LocalContext to pass to components that need it
    val context = LocalContext.current

    NavHost(navController = navController, startDestination = "home") {

        composable("home") {
            // Scoped to the "home" back-stack entry, so it stays alive while home is on the back
            // stack.
            val homeViewModel: HomeViewModel = viewModel(factory = factory)
            val channels by homeViewModel.channels.collectAsState()
            HomeScreen(
                viewModel      = homeViewModel,
                playerVm       = playerVm,
                pinManager     = app.pinManager,
                favourites     = app.favourites,
                onChannelClick = { ch ->
                        val q  = homeViewModel.searchQuery.value
                        val channelList = if (q.isNotBlank()) {
                            // Search: only results of the same content type as the clicked one
                            homeViewModel.searchResults.value.filter { it.contentType == ch.contentType }
                        } else {
                            // When browsing, the full collected channel list becomes the player's
                            // switching list.
                            channels
                        }
                        startPlayback(app, context, playerVm, navController, channelList, ch)
                    },
                onSeriesClick  = { ch -> selectedSeries.value = ch; navController.navigate("series") },
                onEpgClick     = { navController.navigate("epg") },
                onSettingsClick = { navController.navigate("settings") },
                onPlaylistsClick = { navController.navigate("playlists") },
                onPlayRequest  = { label, onUnlocked -> pendingUnlock.value = label to onUnlocked }
            )
        }

        composable("player") {
            PlayerScreen(
                viewModel      = playerVm,
                onBack         = { navController.popBackStack() },
                onChannelChange = {}
            )
        }

        composable("series") {
            // The series comes from shared state set by onSeriesClick just before navigating, not
            // from a route argument.
            val series = selectedSeries.value
            // If no series is selected, this destination renders nothing.
            if (series != null) {
                SeriesScreen(
                    series     = series,
                    pinManager = app.pinManager,
                    onEpisodeClick = { ep ->
                            startPlayback(
                                app, context, playerVm, navController,
                                series.seriesEpisodes, ep
                            )
                        },
                    onBack     = { navController.popBackStack() }
                )
            }
        }

        composable("playlists") {
            PlaylistsScreen(
                pinManager       = app.pinManager,
                onAddPlaylist    = { navController.navigate("add_playlist") },
                onBack           = { navController.popBackStack() }
            )
        }

        composable("add_playlist") {
            AddPlaylistScreen(
                viewModel      = androidx.lifecycle.viewmodel.compose.viewModel(factory = factory),
                onPlaylistAdded = { navController.popBackStack() },
                onBack         = { navController.popBackStack() }
            )
        }

        composable("epg") {
            EpgScreen(
                viewModel        = viewModel(factory = factory),
                pinManager       = app.pinManager,
                onPlayChannel    = { ch ->
                        startPlayback(
                            app, context, playerVm, navController,
                            app.repository.getChannelsSnapshot(), ch
                        )
                    },
                onPlayRequest    = { label, onUnlocked -> pendingUnlock.value = label to onUnlocked },
                onBack           = { navController.popBackStack() }
            )
        }

        composable("settings") {
            SettingsScreen(
                pinManager       = app.pinManager,
                onPlaylistsClick   = { navController.navigate("playlists") },
                onHideCategories   = { navController.navigate("hide_categories") },
                onFeaturesClick    = { navController.navigate("features") },
                onSetPinClick      = { navController.navigate("set_pin") },
                onBack             = { navController.popBackStack() }
            )
        }

        composable("hide_categories") {
            com.custom.iptvplayer.ui.screens.settings.HideCategoriesScreen(
                pinManager = app.pinManager,
                onBack     = { navController.popBackStack() }
            )
        }

        composable("features") {
            com.custom.iptvplayer.ui.screens.settings.FeaturesScreen(
                pinManager = app.pinManager,
                onBack     = { navController.popBackStack() }
            )
        }
        // Parental PIN setup
        composable("set_pin") {
            com.custom.iptvplayer.ui.screens.settings.SetPinScreen(
                pinManager = app.pinManager,
                onBack     = { navController.popBackStack() }
            )
        }
    }

    // ── PIN gate for locked content ─────────────────────────────────────────
    pendingUnlock.value?.let { (_, onUnlocked) ->
        val pm = app.pinManager
        // Drawn after the NavHost, so the dialog shows over whichever destination is current while
        // pendingUnlock is non-null.
        com.custom.iptvplayer.ui.screens.parental.UnlockPinDialog(
            pinManager = pm,
            onUnlocked = remember(onUnlocked) {
                {
                    // Run the gated action first, then clear the state, which closes the dialog.
                    onUnlocked()
                    pendingUnlock.value = null
                }
            },
            onDismiss = remember {
                {
                    // Dismissing clears the state without running the gated action.
                    pendingUnlock.value = null
                }
            }
        )
    }
}

/** Shared "open a channel/episode" policy used by Home (search + browsing), Series and EPG. */
private fun startPlayback(
    app: IPTVApplication,
    context: android.content.Context,
    playerVm: PlayerViewModel,
    navController: NavHostController,
    channelList: List<com.custom.iptvplayer.data.model.Channel>,
    ch: com.custom.iptvplayer.data.model.Channel
) {
        // External player mode (2)? Hand the stream to an installed app,
        // except for local "file:" streams.
        val wantsExternal =
            app.playerPrefs.mode == 2
        // Local "file:" streams always use the built-in player, even in external mode.
        if (wantsExternal && !ch.streamUrl.startsWith("file:")) {
            val opened = openInExternalPlayer(context, ch.streamUrl, ch.name)
            // If an external app took the stream, return before touching the player state or the
            // back stack.
            if (opened) return
            Toast.makeText(
                context,
                "No other video player is installed - using the built-in player.",
                Toast.LENGTH_LONG
            ).show()
        }
        // Pre-populate the player's channel list for switching between channels.
        playerVm.setChannelList(channelList)
        // Play locally in the Player screen
        playerVm.play(ch)
        // Navigate only after the list and channel are set, so the player screen opens with its
        // state in place.
        navController.navigate("player")
}
