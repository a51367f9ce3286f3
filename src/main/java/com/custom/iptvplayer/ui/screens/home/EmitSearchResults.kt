package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Search results across the given playlists. Each result list is reordered so
 * that hits from the active playlist come first; the order within each part
 * is kept as the repository returned it.
 */
suspend fun HomeViewModel.emitSearchResults(
        collector: FlowCollector<Any?>,
        t: Triple<List<Long>, Long?, String>,
) {
    val (ids, activeId, q) = t
    // No playlists or a blank query emit one empty list without calling the repository.
    val results = if (ids.isEmpty() || q.isBlank()) {
        flowOf(emptyList<Channel>())
    } else {
        // sortedWith is stable, so it keeps the order within each part; sorting repeats on every
        // emission.
        channelRepository.searchAcross(ids, q).map { matches ->
            matches.sortedWith(SearchResultsActiveComparator(activeId))
        }
    }
    collector.emitAll(results)
}
