package com.custom.iptvplayer.data.model

/**
 * A category of a playlist; contentType falls back to LIVE when omitted.
 */
data class Category(
    val playlistId: Long,
    val categoryId: String,
    val name: String,
    val sortOrder: Int = 0,
    val contentType: ContentType = ContentType.LIVE,
)
