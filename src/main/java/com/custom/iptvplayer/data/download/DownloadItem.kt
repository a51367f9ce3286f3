package com.custom.iptvplayer.data.download

/**
 * One queued title: [dmId] identifies its row, [url] is fetched into [fileName] inside
 * [DownloadRepository.dir], and [title] is what the notification and the downloads list show.
 */
data class DownloadItem(
    val dmId: Long,
    val title: String,
    val url: String,
    val fileName: String,
)
