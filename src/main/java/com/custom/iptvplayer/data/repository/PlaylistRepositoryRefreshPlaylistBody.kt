package com.custom.iptvplayer.data.repository

import androidx.room.withTransaction
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.PlaylistType

internal suspend fun PlaylistRepository.refreshPlaylistBody(playlist: Playlist): Result<Unit> = runCatching {
    val (channels, categories) = when (playlist.type) {
        PlaylistType.M3U    -> fetchM3U(playlist)
        PlaylistType.XTREAM -> fetchXtream(playlist)
    }
    // Fails before anything is deleted, so an empty fetch leaves the stored channels as they were.
    if (channels.isEmpty()) {
        error("The playlist loaded but had no channels in it. Check the address/login, or try again later.")
    }

    // Preserve favourites: remember the keys of channels flagged isFavorite before wiping.
    fun favoriteKey(c: Channel): String =
        c.contentType.name + "|" + if (playlist.type == PlaylistType.XTREAM || c.streamUrl.isBlank()) c.streamId else c.streamUrl
    // Read before the transaction clears them. Xtream channels, or ones without a URL, match by
    // streamId; others match by streamUrl.
    val favKeys = db.channelDao().getFavorites(playlist.id).map(::favoriteKey).toHashSet()
    val merged = if (favKeys.isEmpty()) channels else channels.map { ch ->
        if (favoriteKey(ch) in favKeys) ch.copy(isFavorite = true) else ch
    }

    // Replace the playlist's channels and categories in one transaction,
    // inserting channels in batches of 5,000.
    db.withTransaction {
        // If any insert fails, the transaction rolls back and the previous channels and categories
        // remain.
        db.channelDao().clearForPlaylist(playlist.id)
        db.channelDao().clearCategoriesForPlaylist(playlist.id)
        db.channelDao().insertCategories(categories)
        // For example, 12,000 channels become inserts of 5,000, 5,000 and 2,000.
        merged.chunked(5_000).forEach { db.channelDao().insertChannels(it) }
    }
    // Prefer the playlist's own EPG URL; otherwise fall back to the detected one.
    val epgUrl = playlist.epgUrl?.takeIf { it.isNotBlank() } ?: detectedEpgUrl
    // Used once here, then cleared so a later refresh cannot pick up this value.
    detectedEpgUrl = null

    // `isActive` and `isEnabled` are read from the stored row, not the possibly
    // stale `playlist` snapshot, so a refresh keeps the user's current choice.
    val liveRow = db.playlistDao().getById(playlist.id) ?: playlist
    // Subscription expiry and max connections come from the account info when
    // available; otherwise the stored values are kept.
    val acctInfo = fetchAccountInfo(playlist)
    db.playlistDao().update(
        playlist.copy(
            epgUrl = epgUrl,
            isActive = liveRow.isActive,
            isEnabled = liveRow.isEnabled,
            lastUpdated = System.currentTimeMillis(),
            expiresAt = acctInfo?.first ?: liveRow.expiresAt,
            maxConnections = acctInfo?.second ?: liveRow.maxConnections
        )
    )
}
