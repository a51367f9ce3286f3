/*
 * Orders channels alphabetically by name, ignoring case.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel

class SortedByNameComparator : Comparator<Channel> {
    /**
     * "News" and "news" compare as 0.
     */
    override fun compare(a: Channel, b: Channel): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
