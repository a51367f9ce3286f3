/*
 * Maps a list flow to Booleans that are true for each emitted list holding two or more items.
 */
package com.custom.iptvplayer.ui.screens.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HasMultipleItemsFlow(
    private val source: Flow<List<*>>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(HasMultipleItemsCollector(collector))
    }
}
