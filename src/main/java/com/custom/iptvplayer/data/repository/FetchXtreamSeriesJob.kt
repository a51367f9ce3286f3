/*
 * Thin wrapper delegating to fetchXtreamSeries with the same playlist and builder, returning its
 * result.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.remote.XtreamUrlBuilder

internal suspend fun PlaylistRepository.fetchXtreamSeriesJob(playlist: Playlist, builder: XtreamUrlBuilder) =
    fetchXtreamSeries(playlist, builder)
