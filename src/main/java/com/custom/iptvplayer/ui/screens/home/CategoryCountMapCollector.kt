package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.local.dao.CategoryCount

import kotlinx.coroutines.flow.FlowCollector

/**
 * Converte o `List<CategoryCount>` emitido pela DAO em um
 * `Map<categoryId, total>`.
 */
internal class CategoryCountMapCollector(
    private val collector: FlowCollector<Map<String, Int>>,
) : FlowCollector<List<CategoryCount>> {
    override suspend fun emit(value: List<CategoryCount>) {
        // If a categoryId repeats, associate keeps the last total; an empty list emits an empty
        // map.
        collector.emit(value.associate { it.categoryId to it.total })
    }
}
