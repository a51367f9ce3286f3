/*
 * Creates view models by matching the requested class and passing each one the dependencies it
 * needs, read from the application object; any other class is rejected.
 */
package com.custom.iptvplayer.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.custom.iptvplayer.IPTVApplication
import com.custom.iptvplayer.ui.screens.epg.EpgGuideViewModel
import com.custom.iptvplayer.ui.screens.home.HomeViewModel
import com.custom.iptvplayer.ui.screens.onboarding.AddPlaylistViewModel
import com.custom.iptvplayer.ui.screens.player.PlayerViewModel

/** Builds the app's view models from the dependencies held by [IPTVApplication]. */
class ViewModelFactory(private val app: IPTVApplication) : ViewModelProvider.Factory {

    /**
     * Matching uses exact class equality, so a subclass of a listed view model reaches the else
     * branch and throws.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast to T is unchecked, but each branch builds an instance of exactly the class it
        // matched.
        @Suppress("UNCHECKED_CAST")
        return when (modelClass) {
            HomeViewModel::class.java -> HomeViewModel(
                app.playlistRepository,
                app.channelRepository,
                app.epgRepository,
                app.pinManager,
                app.historyRepository,
                app.playerPrefs,
                app.features,
            )
            AddPlaylistViewModel::class.java -> {
                AddPlaylistViewModel(app.playlistRepository)
            }
            // This is the only view model here that also receives the application itself.
            PlayerViewModel::class.java -> PlayerViewModel(
                app, app.channelRepository, app.epgRepository, app.historyRepository,
            )
            EpgGuideViewModel::class.java -> EpgGuideViewModel(
                app.playlistRepository, app.channelRepository, app.epgRepository,
            )
            else -> throw IllegalArgumentException("Unknown ViewModel class: $modelClass")
        } as T
    }
}
