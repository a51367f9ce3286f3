package com.custom.iptvplayer.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

/**
 * Faz o ViewModel reagir à preferência "Combinar playlists": quando a flag
 * muda, o ViewModel passa a combinar as playlists ou deixa de combiná-las.
 */
private class CombinedFlagCollector(private val viewModel: HomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.setCombined(value)
    }
}
