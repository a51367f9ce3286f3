package com.custom.iptvplayer.data.model

/**
 * One guide entry keyed by epgChannelId, as Channel is; times held in milliseconds.
 */
data class EpgProgram(
    val id: Long = 0,
    val epgChannelId: String,
    val title: String,
    val description: String? = null,
    val startTimeMillis: Long,
    val endTimeMillis: Long,
)
