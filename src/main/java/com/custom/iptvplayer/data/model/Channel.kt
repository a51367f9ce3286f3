package com.custom.iptvplayer.data.model

/**
 * One stream entry of a playlist; id defaults to 0 and contentType to LIVE unless given.
 */
data class Channel(
    val id: Long = 0,
    val playlistId: Long,
    val streamId: String,
    val name: String,
    val logoUrl: String? = null,
    val streamUrl: String,
    val categoryId: String,
    val epgChannelId: String? = null,
    val channelNumber: Int = 0,
    val isFavorite: Boolean = false,
    val isAdultLocked: Boolean = false,
    val contentType: ContentType = ContentType.LIVE,
    val plot: String? = null,
    val rating: String? = null,
)
