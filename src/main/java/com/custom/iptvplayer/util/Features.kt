package com.custom.iptvplayer.util

/** Feature switches; every flag is on by default. */
data class Features(
    val liveTv: Boolean = true,
    val movies: Boolean = true,
    val series: Boolean = true,
    val guide: Boolean = true,
    val search: Boolean = true,
    val history: Boolean = true,
    val downloads: Boolean = true,
    val ratings: Boolean = true,
    val sortBar: Boolean = true,
    val posterNote: Boolean = true,
    val swipeChannels: Boolean = true,
    val channelButtons: Boolean = true,
    val combinedPlaylists: Boolean = true,
    val tvVideoOnly: Boolean = true,
) {
    /** True while each playlist is browsed on its own ("Show all playlists together" off). */
    val onePlaylistAtATime: Boolean get() = !combinedPlaylists
}
