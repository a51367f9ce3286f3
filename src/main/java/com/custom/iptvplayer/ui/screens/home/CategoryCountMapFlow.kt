/*
 * Turns each emitted category-count list into a categoryId-to-total map, one map per upstream
 * list.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.local.dao.CategoryCount

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CategoryCountMapFlow(
    private val upstream: Flow<List<CategoryCount>>,
) : Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        // Each collect re-collects upstream; a duplicated categoryId keeps its last total.
        upstream.collect(CategoryCountMapCollector(collector))
    }
}
