package com.custom.iptvplayer.data.download

import android.app.DownloadManager
import java.io.File

/**
 * Snapshot of a media download, mirroring the status of its system
 * [DownloadManager] request so the UI can show progress.
 */
data class DownloadState(
    val item: DownloadItem,
    /** DownloadManager status, or -1 when unknown (the file then decides). */
    val status: Int,
    /** Bytes downloaded so far. */
    val downloaded: Long,
    /** Total bytes to download. */
    val total: Long,
    /** Where the file is (or will be) saved, once started. */
    val file: File?,
) {
    /** True when the file exists and is not empty. */
    private val hasFile: Boolean get() = file?.let { it.exists() && it.length() > 0 } == true

    /** Finished successfully (or status unknown) and the file is there. */
    val done: Boolean
        get() = (status == DownloadManager.STATUS_SUCCESSFUL || status == -1) && hasFile

    /** Failed, or status unknown with no usable file. */
    val failed: Boolean
        get() = status == DownloadManager.STATUS_FAILED ||
            (status == -1 && !hasFile)

    /**
     * Only STATUS_PAUSED counts as paused. With status -1 this is false, so an unknown download
     * shows as done or failed depending only on the file.
     */
    val paused: Boolean
        get() = status == DownloadManager.STATUS_PAUSED
}
