/*
 * Builds the channel list for the home screen from the view model's parameters. It picks one
 * repository flow, checking search, favorites, merged category, plain category and then no
 * category, in that order. That flow is combined with the sort mode, and each result is
 * deduplicated across playlists before sorting.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

private suspend fun FlowCollector<Any?>.VisibleChannelsSelector(
    viewModel: HomeViewModel,
    params: HomeViewModel.Params
) {
    val (ids, activeId, categoryId, query, type) = params
    // An empty selection emits one empty list and never subscribes to the sort mode.
    if (ids.isEmpty()) emitAll(flowOf(emptyList<Channel>()))
    else {
        val isSingle = ids.size == 1
        val source: Flow<List<Channel>> = when {
            // Search takes priority over the category selection.
            query.isNotBlank() -> {
                // Cross-playlist search takes no type, so its results are filtered to the
                // requested content type afterwards.
                if (isSingle) viewModel.channelRepository.search(ids[0], query, type)
                else viewModel.channelRepository.searchAcross(ids, query).map { list ->
                    list.filter { it.contentType == type }
                }
            }
            // This fixed id selects favorites instead of a stored category.
            categoryId == "__favorites__" ->
                if (isSingle) viewModel.channelRepository.observeFavorites(ids[0], type)
                else viewModel.channelRepository.observeFavoritesAcross(ids, type)
            // Merged categories carry the category name behind the "__name__:" prefix.
            categoryId != null && categoryId.startsWith("__name__:") ->
                viewModel.channelRepository.observeChannelsInMergedCategory(
                    ids, activeId, categoryId.removePrefix("__name__:"), type
                )
            categoryId != null -> viewModel.channelRepository.observeChannelsInCategory(ids[0], categoryId, type)
            // Without a category, one source shows its own channels; several are merged.
            isSingle -> viewModel.channelRepository.observeChannels(ids[0], type)
            else -> viewModel.channelRepository.observeChannelsAcross(ids, activeId, type)
        }
        // The view model's NAME maps to NAME_ASC and every other mode to DEFAULT. combine re-runs
        // with the latest list and mode whenever either one emits.
        val combined = source.combine(viewModel._sortMode.map { if (it == HomeViewModel.SortMode.NAME) com.custom.iptvplayer.data.preferences.SortMode.NAME_ASC else com.custom.iptvplayer.data.preferences.SortMode.DEFAULT }) { list, mode ->
            val deduped = viewModel.dedupeAcrossPlaylists(list, type)
            when (mode) {
                com.custom.iptvplayer.data.preferences.SortMode.DEFAULT -> deduped
                com.custom.iptvplayer.data.preferences.SortMode.NAME_ASC -> deduped.sortedBy { it.name.lowercase() }
                com.custom.iptvplayer.data.preferences.SortMode.NAME_DESC -> deduped.sortedByDescending { it.name.lowercase() }
            }
        }
        emitAll(combined)
    }
}
