package com.custom.iptvplayer.ui.screens.settings

import com.custom.iptvplayer.data.model.HiddenCategory

import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted list of hidden categories to the set of their ids.
private class HideCategoriesScreenHiddenIdsCollector(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<List<HiddenCategory>> {
    override suspend fun emit(value: List<HiddenCategory>) {
        // Duplicate category ids collapse into one entry; an empty list emits an empty set.
        collector.emit(value.map { it.categoryId }.toSet())
    }
}
