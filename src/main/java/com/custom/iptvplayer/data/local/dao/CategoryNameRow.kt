package com.custom.iptvplayer.data.local.dao

import com.custom.iptvplayer.data.model.ContentType

/** One category row across several playlists, with the playlist it belongs to. */
data class CategoryNameRow(
    val playlistId: Long,
    val contentType: ContentType,
    val categoryId: String,
    val name: String,
)
