package com.custom.iptvplayer.ui.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.ui.screens.home.HomeViewModel
import com.custom.iptvplayer.ui.screens.player.PlayerViewModel

/**
 * Plays a channel tapped on Home. While searching, the results of the tapped item's content type
 * become the player's switching list; when browsing, the visible channel list does.
 */
internal fun channelClickAction(
    vm: HomeViewModel,
    channels: State<List<Channel>>,
    app: IPTVApplication,
    context: Context,
    playerViewModel: PlayerViewModel,
    navController: NavHostController,
): (Channel) -> Unit = { ch ->
    val channelList = if (vm.searchQuery.value.isNotBlank())
        vm.searchResults.value.filter { it.contentType == ch.contentType }
    else channels.value
    startPlayback(app, context, playerViewModel, navController, channelList, ch)
}

/** Opens the series route for the tapped series, handed over through the shared state. */
internal fun seriesClickAction(
    navController: NavHostController,
    selectedSeries: MutableState<Channel?>,
): (Channel) -> Unit = { ch ->
    selectedSeries.value = ch
    navController.navigate("series")
}

/** Home's settings button. */
internal fun settingsClickAction(navController: NavHostController): () -> Unit = { navController.navigate("settings") }

/** Home's guide button: the channels × time grid. */
internal fun guideClickAction(navController: NavHostController): () -> Unit = { navController.navigate("epg") }

/** Home's playlists button. */
internal fun playlistsClickAction(navController: NavHostController): () -> Unit = { navController.navigate("playlists") }
