package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.EpgProgram
import kotlinx.coroutines.flow.FlowCollector

class EpgByChannelCollector(
    private val collector: FlowCollector<Map<String, EpgProgram>>
) : FlowCollector<List<EpgProgram>> {
    /**
     * Ids that differ only by case collide, and an empty list emits an empty map.
     */
    override suspend fun emit(
        value: List<EpgProgram>
    ) {
        // Keyed by lowercased EPG channel id; later programs replace earlier ones
        collector.emit(
            value.associateBy { it.epgChannelId.lowercase() })
    }
}
