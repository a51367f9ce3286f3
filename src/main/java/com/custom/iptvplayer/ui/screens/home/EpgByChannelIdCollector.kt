/*
 * Turns each emitted list of EPG programs into a map keyed by lowercased channel id and forwards
 * that map downstream.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.EpgProgram
import kotlinx.coroutines.flow.FlowCollector

internal class EpgByChannelIdCollector(private val downstream: FlowCollector<Map<String, EpgProgram>>) : FlowCollector<List<EpgProgram>> {
    override suspend fun emit(value: List<EpgProgram>) {
        val map = LinkedHashMap<String, EpgProgram>(value.size.coerceAtLeast(16))
        // Ids that differ only in case collapse into one key, and the later program in the list
        // wins.
        for (p in value) map[p.epgChannelId.lowercase()] = p
        downstream.emit(map)
    }
}
