/*
 * For each incoming list, emits whether it has more than one item. Empty and one-item lists give
 * false.
 */
package com.custom.iptvplayer.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

class HasMultipleItemsCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        collector.emit(value.size > 1)
    }
}
