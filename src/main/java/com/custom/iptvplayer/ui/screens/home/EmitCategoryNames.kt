/*
 * Forwards the repository's category names for the given ids into a collector.
 */
package com.custom.iptvplayer.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun HomeViewModel.emitCategoryNames(collector: FlowCollector<Any?>, ids: List<Long>) {
    // With no ids, it emits one empty list and never queries the repository.
    collector.emitAll(
        if (ids.isEmpty()) flowOf(emptyList<String>()) else channelRepository.observeCategoryNames(ids)
    )
}
