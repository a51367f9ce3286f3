/*
 * Emits wall-clock milliseconds immediately, then every minute, until the collecting coroutine is
 * cancelled.
 */
package com.custom.iptvplayer.ui.screens.home

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private suspend fun nowPlayingTicker(collector: FlowCollector<Long>) {
    while (true) { collector.emit(System.currentTimeMillis()); delay(60_000L) }
}
