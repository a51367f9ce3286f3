/*
 * Forwards history records for the given ids into a collector.
 */
package com.custom.iptvplayer.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun HomeViewModel.emitHistory(collector: FlowCollector<Any?>, ids: List<Long>) {
    // An empty id list emits one empty list without calling the repository.
    collector.emitAll(
        if (ids.isEmpty()) flowOf(emptyList<Any>()) else historyRepository.observeFor(ids)
    )
}
