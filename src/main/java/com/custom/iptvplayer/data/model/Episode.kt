package com.custom.iptvplayer.data.model

/** A single episode inside a series season. */
data class Episode(
    val id: String,
    val title: String,
    val season: Int,
    val episodeNum: Int,
    val streamUrl: String,
)
