package com.custom.iptvplayer.ui.screens.settings

import com.custom.iptvplayer.data.local.dao.CategoryCount
import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted list of category counts to a categoryId -> total lookup before forwarding it.
class CategoryCountMapCollector(
    private val collector: FlowCollector<Map<String, Int>>,
) : FlowCollector<List<CategoryCount>> {
    override suspend fun emit(value: List<CategoryCount>) {
        // A repeated categoryId keeps only its last total; an empty list forwards an empty map.
        collector.emit(value.associate { it.categoryId to it.total })
    }
}
