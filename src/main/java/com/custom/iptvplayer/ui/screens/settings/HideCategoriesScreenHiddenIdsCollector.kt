package com.custom.iptvplayer.ui.screens.settings

import com.custom.iptvplayer.data.model.HiddenCategory

import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted list of hidden categories to the set of their ids.
private class HideCategoriesScreenHiddenIdsCollector<T>(
    private val collector: FlowCollector<Set<String>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val list = value as List<HiddenCategory>
        // Duplicate category ids collapse into one entry; an empty list emits an empty set.
        val set = list.map { it.categoryId }.toSet()
        collector.emit(set)
    }
}
