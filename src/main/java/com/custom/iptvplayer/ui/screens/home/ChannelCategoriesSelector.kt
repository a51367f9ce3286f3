/*
 * Emits merged categories, with the active id passed along, only when more than one playlist id is
 * selected. Otherwise it emits a single empty list.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.ContentType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<Any?>.ChannelCategoriesSelector(
    viewModel: HomeViewModel,
    triple: Triple<List<Long>, Long, ContentType>
) {
    val (ids, activeId, type) = triple
    val flow = if (ids.size > 1)
        viewModel.channelRepository.observeMergedCategories(ids, activeId, type)
    else flowOf(emptyList())
    emitAll(flow)
}
