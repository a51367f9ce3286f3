package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.local.dao.CategoryCount

import kotlinx.coroutines.flow.FlowCollector

/**
 * Como [CategoryCountMapCollector], mas com a chave prefixada por
 * `__name__:` antes do `categoryId`.
 */
internal class PrefixedCategoryCountMapCollector(
    private val collector: FlowCollector<Map<String, Int>>,
) : FlowCollector<List<CategoryCount>> {
    override suspend fun emit(value: List<CategoryCount>) {
        // Example: categoryId "7" with total 3 becomes "__name__:7" to 3; a repeated categoryId
        // keeps the last total.
        collector.emit(value.associate { "__name__:${it.categoryId}" to it.total })
    }
}
