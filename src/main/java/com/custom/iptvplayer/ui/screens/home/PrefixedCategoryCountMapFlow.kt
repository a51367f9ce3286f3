/*
 * Like the unprefixed flow, emits one map per upstream list, but keys are prefixed with
 * "__name__:".
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.local.dao.CategoryCount

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PrefixedCategoryCountMapFlow(
    private val upstream: Flow<List<CategoryCount>>,
) : Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        // Example: categoryId "7" with total 3 becomes the entry "__name__:7" to 3.
        upstream.collect(PrefixedCategoryCountMapCollector(collector))
    }
}
