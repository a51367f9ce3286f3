package com.custom.iptvplayer.data.model

/** One category hidden for a given playlist and content type. */
data class HiddenCategory(
    val playlistId: Long,
    val contentType: ContentType,
    val categoryId: String,
)
