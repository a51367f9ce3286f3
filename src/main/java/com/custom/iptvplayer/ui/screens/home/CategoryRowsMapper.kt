/*
 * Supplies the category list for the current selection. It emits nothing for no ids and one
 * playlist's own categories for a single id. For several ids, the merged rows passed in the triple
 * are wrapped as categories.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.local.dao.MergedCategoryRow
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.ContentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<Any?>.CategoryRowsMapper(
    viewModel: HomeViewModel,
    triple: Triple<List<Long>, ContentType, List<MergedCategoryRow>>
) {
    val (ids, type, rows) = triple
    // With several ids, flowOf emits this list once and does not follow later database changes.
    // Each entry gets id -1 and a key built from its name, with sort order copied from the row.
    val flow: Flow<List<Category>> = when {
        ids.isEmpty() -> flowOf(emptyList())
        ids.size == 1 -> viewModel.channelRepository.observeCategories(ids[0], type)
        else -> flowOf(
            rows.map { r ->
                // Merged categories are keyed by their name behind the "__name__:" prefix.
                Category(
                    -1L,
                    "__name__:" + r.name,
                    r.name,
                    r.sortOrder,
                    type
                )
            }
        )
    }
    emitAll(flow)
}
