/*
 * Emits the favorite count for the selection: a constant 0 for no ids, one playlist's count for a
 * single id, and a count across all ids otherwise.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.ContentType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<Any?>.FavoriteCountSelector(
    viewModel: HomeViewModel,
    pair: Pair<List<Long>, ContentType>
) {
    val (ids, type) = pair
    val flow = if (ids.isEmpty()) flowOf(0)
    else if (ids.size == 1)
        viewModel.channelRepository.observeFavoriteCount(ids[0], type)
    else
        viewModel.channelRepository.observeFavoriteCountAcross(ids, type)
    emitAll(flow)
}
