package com.custom.iptvplayer.ui.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.custom.iptvplayer.ui.screens.parental.UnlockPinDialog
import com.custom.iptvplayer.ui.screens.player.PlayerViewModel
import com.custom.iptvplayer.ui.screens.playlists.AddPlaylistScreen
import com.custom.iptvplayer.ui.screens.playlists.PlaylistsScreen
import com.custom.iptvplayer.ui.screens.series.SeriesScreen
import com.custom.iptvplayer.util.PlayerPrefs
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
 * - "epg"        → EpgGuideScreen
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
    val selectedSeries = remember { mutableStateOf<Channel?>(null) }
    // A PIN-gate for a locked channel awaiting unlock: (category id, onUnlocked)
    val pendingUnlock  = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    
    // Get context from LocalContext to pass to components that need it
    val context = LocalContext.current

    NavHost(navController = navController, startDestination = "home") {

        // Routes with a Destination class are registered through it.
        composable("home") { HomeDestination(factory, app, context, playerVm, navController, selectedSeries, pendingUnlock)(this, it) }

        composable("player") { PlayerDestination(playerVm, navController)(this, it) }

        composable("series") {
            // The series comes from shared state set by onSeriesClick just before navigating, not
            // from a route argument.
            val series = selectedSeries.value
            // If no series is selected, this destination renders nothing.
            if (series != null) {
                val playEpisodes = remember(series) {
                    EpisodesPlaybackAction(series, app, context, playerVm, navController)
                }
                SeriesScreen(
                    series     = series,
                    app        = app,
                    onEpisodeClick = playEpisodes::invoke,
                    onBack     = { navController.popBackStack() }
                )
            }
        }

        composable("playlists") {
            PlaylistsScreen(
                repository       = app.playlistRepository,
                onAddPlaylist    = { navController.navigate("add_playlist") },
                onBack           = { navController.popBackStack() }
            )
        }

        composable("add_playlist") {
            AddPlaylistScreen(
                viewModel      = viewModel(factory = factory),
                onPlaylistAdded = { navController.popBackStack() },
                onBack         = { navController.popBackStack() }
            )
        }

        composable("epg") { EpgGuideDestination(factory, app, context, playerVm, navController, pendingUnlock)(this, it) }

        composable("settings") { SettingsDestination(app, navController)(this, it) }

        composable("hide_categories") { HideCategoriesDestination(app, navController)(this, it) }

        composable("features") { FeaturesDestination(app, navController)(this, it) }
        // Parental PIN setup
        composable("set_pin") { PinDestination(app, navController)(this, it) }
    }

    // ── PIN gate for locked content ─────────────────────────────────────────
    pendingUnlock.value?.let { (_, onUnlocked) ->
        val pm = app.pinManager
        // verifyPin refuses every attempt while no PIN is stored, so the gate asks only when one is
        // set; without one the gated action runs at once.
        val hasPin by pm.hasPinSet.collectAsState(initial = null)
        if (hasPin == false) LaunchedEffect(onUnlocked) {
            onUnlocked()
            pendingUnlock.value = null
        }
        // Drawn after the NavHost, so the dialog shows over whichever destination is current while
        // pendingUnlock is non-null.
        if (hasPin == true) UnlockPinDialog(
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
internal fun startPlayback(
    app: IPTVApplication,
    context: Context,
    playerVm: PlayerViewModel,
    navController: NavHostController,
    channelList: List<Channel>,
    ch: Channel
) {
        // External player mode? Hand the stream to an installed app,
        // except for local "file:" streams.
        val wantsExternal =
            app.playerPrefs.mode == PlayerPrefs.EXTERNAL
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
