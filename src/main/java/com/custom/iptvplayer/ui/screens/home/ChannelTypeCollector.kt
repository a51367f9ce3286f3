/*
 * Forwards each channel list with only one content type's entries kept, in their original order.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import kotlinx.coroutines.flow.FlowCollector

class ChannelTypeCollector(
    private val collector: FlowCollector<List<Channel>>,
    private val type: ContentType
) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        // A list with no matches is still emitted, as an empty list.
        collector.emit(value.filter { it.contentType == type })
    }
}
