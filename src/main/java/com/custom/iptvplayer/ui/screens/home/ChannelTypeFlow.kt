/*
 * Narrows a channel-list flow to one content type. Each collect runs the source through
 * ChannelTypeCollector, so the filter is applied to every emission.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChannelTypeFlow(
    private val source: Flow<List<Channel>>,
    private val type: ContentType
) : Flow<List<Channel>> {
    override suspend fun collect(collector: FlowCollector<List<Channel>>) {
        // The type is fixed when the flow is built.
        source.collect(ChannelTypeCollector(collector, type))
    }
}
