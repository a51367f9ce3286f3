package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel

/**
 * Breaks ties of the wrapped comparator by rating, highest first.
 */
class ThenByRatingDescendingComparator(
    private val previous: Comparator<Channel>,
    private val model: HomeViewModel,
) : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        val ra = model.ratingOf(a) ?: 0.0
        val rb = model.ratingOf(b) ?: 0.0
        // Swapping the arguments reverses the order, and null counts as 0.0, so ratings 4.5 and
        // null put 4.5 first.
        return compareValues(rb, ra)
    }
}
