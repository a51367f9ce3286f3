package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Playlist

import kotlinx.coroutines.flow.FlowCollector

/**
 * Garante a carga do EPG da playlist emitida, quando ela tem uma URL de EPG
 * não vazia.
 */
internal class EpgLoadCollector(private val viewModel: HomeViewModel) : FlowCollector<Playlist> {
    override suspend fun emit(value: Playlist) {
        // Null, empty and whitespace-only URLs are skipped, and a non-blank URL is passed without
        // trimming.
        value.epgUrl?.takeIf { it.isNotBlank() }?.let { viewModel.epgRepository.ensureLoaded(it) }
    }
}
