/*
 * Turns each emitted list of category-name rows into one lookup map and passes that map on to the
 * wrapped collector.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.local.dao.CategoryNameRow
import kotlinx.coroutines.flow.FlowCollector

class CategoryNamesCollector(
    private val collector: FlowCollector<Map<String, String>>
) : FlowCollector<List<CategoryNameRow>> {
    /**
     * If two rows share a key, the later row's name wins: rows named A then B for 1|LIVE|5 give B.
     */
    override suspend fun emit(value: List<CategoryNameRow>) {
        // Key format: "playlistId|contentType|categoryId"
        collector.emit(value.associate {
            "${it.playlistId}|${it.contentType.name}|${it.categoryId}" to it.name
        })
    }
}
