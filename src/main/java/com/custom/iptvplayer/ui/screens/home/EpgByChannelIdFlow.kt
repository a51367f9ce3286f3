/*
 * Wraps an upstream flow of program lists, so every collection passes each list through
 * EpgByChannelIdCollector and receives id-keyed maps.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.EpgProgram
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class EpgByChannelIdFlow(private val upstream: Flow<List<EpgProgram>>) : Flow<Map<String, EpgProgram>> {
    override suspend fun collect(collector: FlowCollector<Map<String, EpgProgram>>) {
        upstream.collect(EpgByChannelIdCollector(collector))
    }
}
