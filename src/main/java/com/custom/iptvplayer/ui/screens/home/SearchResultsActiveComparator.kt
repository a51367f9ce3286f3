package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel

/**
 * Order rows by whether they came from the *active* playlist: rows of the
 * active playlist come first. Without an active playlist all rows tie.
 */
class SearchResultsActiveComparator(private val activeId: Long?) : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        // Active rows get 0 and others 1, so ascending order puts active rows first; a null
        // activeId gives every row 1.
        val aIsActive = if (activeId == null || a.playlistId != activeId) 1 else 0
        val bIsActive = if (activeId == null || b.playlistId != activeId) 1 else 0
        return compareValues(aIsActive, bIsActive)
    }
}
