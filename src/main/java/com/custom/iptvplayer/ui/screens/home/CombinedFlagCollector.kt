package com.custom.iptvplayer.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

/**
 * Faz o ViewModel reagir à preferência "Combinar playlists": quando a flag
 * chega ligada, o ViewModel passa a combinar as playlists.
 */
private class CombinedFlagCollector(private val viewModel: HomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false value leaves combined unchanged, so this collector never switches combining off.
        if (value) viewModel.setCombined(true)
    }
}
