package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Playlist

/**
 * Mapeia uma [Playlist] para o par (id, epgUrl).
 */
private object PlaylistIdEpgPair : (Playlist) -> Pair<Long, String?> {
    /**
     * epgUrl passes through unchanged, so a null or blank URL stays in the pair.
     */
    override fun invoke(playlist: Playlist): Pair<Long, String?> =
        playlist.id to playlist.epgUrl
}
