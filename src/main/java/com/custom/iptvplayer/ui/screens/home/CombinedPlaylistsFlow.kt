package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.util.Features

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow da flag `combinedPlaylists`, derivado do flow de [Features].
 */
private class CombinedPlaylistsFlow(
    private val upstream: Flow<Features>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a new collection of upstream, with a fresh mapper around the
        // caller's collector.
        upstream.collect(CombinedPlaylistsMapper(collector))
    }
}
