/*
 * Emits the current time in milliseconds every 60 seconds until cancelled.
 */
package com.custom.iptvplayer.ui.screens.home

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private suspend fun nextUpTicker(collector: FlowCollector<Long>) {
    while (true) { collector.emit(System.currentTimeMillis()); delay(60_000L) }
}
