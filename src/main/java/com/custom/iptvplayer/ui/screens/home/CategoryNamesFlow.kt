/*
 * Exposes a category-row flow as a flow of name maps. Each collect subscribes to the source and
 * converts every list through CategoryNamesCollector.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.local.dao.CategoryNameRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CategoryNamesFlow(
    private val source: Flow<List<CategoryNameRow>>
) : Flow<Map<String, String>> {
    override suspend fun collect(
        collector: FlowCollector<Map<String, String>>
    ) {
        // Nothing is cached, so each collector runs its own collection of the source.
        source.collect(CategoryNamesCollector(collector))
    }
}
