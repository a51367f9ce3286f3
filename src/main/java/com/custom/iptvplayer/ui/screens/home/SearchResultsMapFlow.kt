/*
 * A Flow that re-emits its upstream channel lists, sorted with a comparator built from activeId,
 * by wrapping each collector in SearchResultsMapCollector.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchResultsMapFlow(
    private val upstream: Flow<List<Channel>>, private val activeId: Long?) : Flow<List<Channel>> {
    override suspend fun collect(collector: FlowCollector<List<Channel>>) {
        upstream.collect(SearchResultsMapCollector(collector, activeId))
    }
}
