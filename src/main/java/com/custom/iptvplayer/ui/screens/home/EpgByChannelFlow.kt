/*
 * Turns a programme-list flow into maps keyed by lowercased EPG channel id, converting each
 * emitted list through EpgByChannelCollector.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.EpgProgram
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EpgByChannelFlow(
    private val source: Flow<List<EpgProgram>>
) : Flow<Map<String, EpgProgram>> {
    override suspend fun collect(
        collector: FlowCollector<Map<String, EpgProgram>>
    ) {
        source.collect(EpgByChannelCollector(collector))
    }
}
