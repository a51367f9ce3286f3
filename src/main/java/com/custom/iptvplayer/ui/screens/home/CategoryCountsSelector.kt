/*
 * Builds a flow of category id to channel total for the selected playlist ids and content type,
 * then emits all of it into the receiver.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.ContentType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

private suspend fun FlowCollector<Any?>.CategoryCountsSelector(
    viewModel: HomeViewModel,
    pair: Pair<List<Long>, ContentType>
) {
    val (ids, type) = pair
    // An empty selection gives one empty map. One id reads that playlist's counts, and several ids
    // read merged counts; both are turned into the same map shape.
    val flow = if (ids.isEmpty()) flowOf(emptyMap<String, Int>())
    else if (ids.size == 1)
        viewModel.channelRepository.observeCategoryCounts(ids[0], type).map { list ->
            list.associate { it.categoryId to it.total }
        }
    else
        viewModel.channelRepository.observeMergedCategoryCounts(ids, type).map { rows ->
            rows.associate { it.categoryId to it.total }
        }
    emitAll(flow)
}
