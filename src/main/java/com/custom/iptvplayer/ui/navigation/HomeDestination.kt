/*
 * Renders the main channel catalog from a HomeViewModel built by the shared factory and wires each
 * HomeScreen callback to navigation or playback. Series selection and pending parental unlock
 * requests are written into MutableState objects supplied by the caller, so code outside this
 * destination can read them. Channel clicks go to channelClickAction along with the shared
 * PlayerViewModel and the visible-channel state.
 */
package com.custom.iptvplayer.ui.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.ui.ViewModelFactory
import com.custom.iptvplayer.ui.screens.home.HomeScreen
import com.custom.iptvplayer.ui.screens.home.HomeViewModel
import com.custom.iptvplayer.ui.screens.player.PlayerViewModel

// ─── Destinazioni ─────────────────────────────────────────────────────────────

/** Catalogo canali principale. */
internal class HomeDestination(
    private val factory: ViewModelFactory,
    private val app: IPTVApplication,
    private val context: Context,
    private val playerViewModel: PlayerViewModel,
    private val navController: NavHostController,
    private val selectedSeries: MutableState<Channel?>,
    private val pendingUnlock: MutableState<Pair<String, () -> Unit>?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The view model comes from the nearest ViewModelStoreOwner, so recomposition reuses the
        // same instance instead of building a new one.
        val vm: HomeViewModel = viewModel(factory = factory)
        // Lo stato viene letto solo al click, non durante la composizione.
        val channels: State<List<Channel>> = vm.visibleChannels.collectAsState()

        // The unlock callback is remembered, so HomeScreen receives the same lambda on every
        // recomposition. It stores the category id paired with the action to run once that
        // category is unlocked, replacing any earlier pending request.
        HomeScreen(
            viewModel = vm,
            onChannelClick = channelClickAction(vm, channels, app, context, playerViewModel, navController),
            onSeriesClick = seriesClickAction(navController, selectedSeries),
            onSettingsClick = settingsClickAction(navController),
            onGuideClick = guideClickAction(navController),
            onPlaylistsClick = playlistsClickAction(navController),
            onAddPlaylist = { navController.navigate("add_playlist") },
            onPendingUnlock = remember {
                { categoryId: String, onUnlocked: () -> Unit ->
                    pendingUnlock.value = categoryId to onUnlocked
                }
            },
            onHiddenCategoriesClick = { navController.navigate("hide_categories") },
            downloadRepo = app.downloadRepository,
        )
    }
}
