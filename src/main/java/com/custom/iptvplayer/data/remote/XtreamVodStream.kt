package com.custom.iptvplayer.data.remote

/** An item in the VOD stream listing. */
data class XtreamVodStream(
    val num: String?,
    val name: String?,
    val stream_id: Int,
    val stream_icon: String?,
    val category_id: String?,
    val container_extension: String?,
    val rating: String?
)
