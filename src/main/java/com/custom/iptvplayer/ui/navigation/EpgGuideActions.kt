package com.custom.iptvplayer.ui.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.ui.screens.epg.EpgGuideViewModel
import com.custom.iptvplayer.ui.screens.player.PlayerViewModel

/**
 * Plays the channel chosen in the guide with the guide's rows as the switching list. A channel
 * whose category is locked goes through the shared PIN gate first.
 */
internal class EpgGuideOnSelect(
    private val vm: EpgGuideViewModel,
    private val app: IPTVApplication,
    private val context: Context,
    private val playerViewModel: PlayerViewModel,
    private val navController: NavHostController,
    private val lockedCats: State<Set<String>>,
    private val pendingUnlock: MutableState<Pair<String, () -> Unit>?>,
) : (Channel) -> Unit {
    override fun invoke(channel: Channel) {
        val play = {
            startPlayback(app, context, playerViewModel, navController, vm.rows.value.map { it.channel }, channel)
        }
        if (channel.categoryId in lockedCats.value) pendingUnlock.value = channel.categoryId to play else play()
    }
}

/** Leaves the guide by popping its entry. */
internal class EpgGuideOnBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
