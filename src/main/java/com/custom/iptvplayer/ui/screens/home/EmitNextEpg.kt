/*
 * Forwards every value of epgRepository.observeNext(now) into the collector, suspending until that
 * flow completes.
 */
package com.custom.iptvplayer.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun HomeViewModel.emitNextEpg(
    collector: FlowCollector<Any?>,
    now: Long,
) {
    collector.emitAll(epgRepository.observeNext(now))
}
