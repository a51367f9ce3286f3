package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.util.Features

import kotlinx.coroutines.flow.FlowCollector

/**
 * Extrai a flag `combinedPlaylists` de cada [Features] emitido e a repassa
 * ao coletor seguinte.
 */
internal class CombinedPlaylistsMapper(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Features> {
    override suspend fun emit(value: Features) {
        // Emits once per Features value, even if combinedPlaylists did not change, because nothing
        // here drops repeats.
        collector.emit(value.combinedPlaylists)
    }
}
