/*
 * Forwards every value of epgRepository.observeCurrent(now) into the collector, suspending until
 * that flow completes.
 */
package com.custom.iptvplayer.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun HomeViewModel.emitCurrentEpg(
    collector: FlowCollector<Any?>,
    now: Long,
) {
    collector.emitAll(epgRepository.observeCurrent(now))
}
