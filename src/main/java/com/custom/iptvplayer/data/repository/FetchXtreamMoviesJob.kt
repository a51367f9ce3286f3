/*
 * Thin wrapper delegating to fetchXtreamMovies with the same playlist and builder, returning its
 * result.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.remote.XtreamUrlBuilder

internal suspend fun PlaylistRepository.fetchXtreamMoviesJob(playlist: Playlist, builder: XtreamUrlBuilder) =
    fetchXtreamMovies(playlist, builder)
