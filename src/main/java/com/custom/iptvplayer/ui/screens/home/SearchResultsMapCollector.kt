/*
 * Forwards each emitted channel list downstream after sorting it with
 * SearchResultsActiveComparator.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel

import kotlinx.coroutines.flow.FlowCollector

class SearchResultsMapCollector(
    private val downstream: FlowCollector<List<Channel>>, private val activeId: Long?) : FlowCollector<List<Channel>> {
    /**
     * sortedWith returns a new list and leaves value unchanged.
     */
    override suspend fun emit(value: List<Channel>) {
        downstream.emit(value.sortedWith(SearchResultsActiveComparator(activeId)))
    }
}
