/*
 * Wraps another comparator and breaks its ties by rating from the view model.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel

/** Secondary: ascending by rating; channels without a rating count as 0. */
class ThenByRatingComparator(
    private val previous: Comparator<Channel>,
    private val model: HomeViewModel,
) : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        val ra = model.ratingOf(a) ?: 0.0
        val rb = model.ratingOf(b) ?: 0.0
        // Ratings 4.5 and null compare as 4.5 against 0.0, so the unrated channel sorts first.
        return compareValues(ra, rb)
    }
}
