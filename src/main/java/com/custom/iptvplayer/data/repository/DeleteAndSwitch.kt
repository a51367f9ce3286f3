/*
 * Deletes a playlist with its channels, categories, history and hidden entries, then activates
 * another if it was active.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.model.Playlist

internal suspend fun PlaylistRepository.deleteAndSwitch(playlist: Playlist) {
    val id = playlist.id
    // Uses the stored row's active flag, falling back to the argument.
    val wasActive = (db.playlistDao().getById(id) ?: playlist).isActive
    db.channelDao().clearForPlaylist(id)
    db.channelDao().clearCategoriesForPlaylist(id)
    db.historyDao().clear(id)
    db.channelDao().clearHiddenForPlaylist(id)
    db.playlistDao().deleteById(id)
    if (!wasActive) return
    val rest = db.playlistDao().getAll()
    // Prefers the first enabled remaining playlist; with none left, stops.
    val target = rest.firstOrNull { it.isEnabled } ?: rest.firstOrNull() ?: return
    db.playlistDao().setEnabled(target.id, true)
    db.playlistDao().switchTo(target.id)
}
