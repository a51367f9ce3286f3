package com.custom.iptvplayer.ui.screens.home

import androidx.compose.runtime.State

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.Playlist

/** Resolves the playlist name shown next to a channel in the search results. */

internal class PlaylistNameForChannel(
    private val playlistNames: Map<Long, String>,
    private val playlistState: State<Playlist?>,
) : (Channel) -> String? {

    /** Channels of the currently selected playlist get no playlist name. */
    override fun invoke(c: Channel): String? {
        // Read on every call, so the result follows the current selection, not the one at
        // construction.
        val p = playlistState.value
        if (p != null && c.playlistId == p.id) return null
        // A null selection names every channel; an unknown playlist ID also yields null.
        return playlistNames[c.playlistId]
    }
}
