/*
 * Collects ids of the on playlists plus the active one, without duplicates.
 */
package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Playlist

private suspend fun onPlaylistIdsMapper(active: Playlist?, on: List<Playlist>): List<Long> = (on.map { it.id } + listOfNotNull(active?.id)).distinct()
