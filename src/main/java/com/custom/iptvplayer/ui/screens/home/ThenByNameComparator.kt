package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel

/** Keeps the previous order; ties are broken by name, case-insensitively. */
class ThenByNameComparator(private val previous: Comparator<Channel>) : Comparator<Channel> {
    override fun compare(a: Channel, b: Channel): Int {
        val first = previous.compare(a, b)
        // The name is used only when previous ties; lowercasing makes names that differ only in
        // case tie too.
        if (first != 0) return first
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
