/*
 * One channel entry from getLiveStreams; stream_id is its only non-nullable field.
 */
package com.custom.iptvplayer.data.remote

data class XtreamLiveStream(
    val num: String?,
    val name: String?,
    val stream_id: Int,
    val stream_icon: String?,
    val epg_channel_id: String?,
    val category_id: String?,
)
