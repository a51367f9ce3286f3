/*
 * Wraps another comparator and breaks its ties by case-insensitive name.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel

class ThenByNameFallbackComparator(
    private val previous: Comparator<Channel>,
) : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        val first = previous.compare(a, b)
        // A nonzero result from previous wins, so names are compared only on ties.
        if (first != 0) return first
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
