package com.custom.iptvplayer.data.download

import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.Episode
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest

/**
 * The download queue, kept as a small JSON file in the app's own storage. Each row is a
 * [DownloadItem] with its DownloadManager status and total size; [DownloadService] works the
 * queue one title at a time and writes the files into [dir].
 */
class DownloadRepository(context: Context) {

    /** A stored row: the item, its DownloadManager STATUS_* value and its total size (0 = unknown). */
    private data class Row(val item: DownloadItem, val status: Int, val total: Long)

    private val appContext = context.applicationContext
    private val store = File(appContext.filesDir, "downloads.json")
    private val gson = Gson()

    /** Bumped on every change, so observers re-read the rows. */
    private val changes = MutableStateFlow(0L)

    private val rows: MutableList<Row> by lazy {
        runCatching {
            gson.fromJson<List<Row>>(store.readText(), object : TypeToken<List<Row>>() {}.type)
        }.getOrNull().orEmpty().toMutableList()
    }

    /**
     * The downloads folder: the app's external Downloads directory, or files/downloads when
     * there is no external storage; null when neither can be created.
     */
    fun dir(): File? {
        val dir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(appContext.filesDir, "downloads")
        return dir.takeIf { it.isDirectory || it.mkdirs() }
    }

    /** Where the bytes of [item] collect until the download completes. */
    fun partFile(item: DownloadItem): File =
        File(dir() ?: appContext.filesDir, item.fileName + ".part")

    /** Queues a movie under its name and starts [DownloadService]. */
    fun enqueueMovie(context: Context, movie: Channel) {
        enqueue(context, movie.name, movie.streamUrl)
    }

    /** Queues one episode as "Series S01E02 Title" and starts [DownloadService]. */
    fun enqueueEpisode(context: Context, series: Channel, episode: Episode) {
        val title = String.format(
            Locale.US, "%s S%02dE%02d %s", series.name, episode.season, episode.episodeNum, episode.title,
        )
        enqueue(context, title, episode.streamUrl)
    }

    /**
     * Adds a pending row for [url], or puts an unfinished row of the same URL back in the queue,
     * then starts the service.
     */
    private fun enqueue(context: Context, title: String, url: String) {
        synchronized(this) {
            val index = rows.indexOfFirst { it.item.url == url }
            if (index >= 0) {
                val row = rows[index]
                if (row.status != DownloadManager.STATUS_SUCCESSFUL) {
                    rows[index] = row.copy(status = DownloadManager.STATUS_PENDING)
                }
            } else {
                val id = (rows.maxOfOrNull { it.item.dmId } ?: 0L) + 1
                val ext = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "mp4")
                val safe = title.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
                rows += Row(DownloadItem(id, title, url, "$safe.$ext"), DownloadManager.STATUS_PENDING, 0L)
            }
            save()
        }
        DownloadService.start(context)
    }

    /** The first row still to be downloaded (pending, or left running/paused when the service stopped). */
    @Synchronized
    fun nextPending(): DownloadItem? = rows.firstOrNull { it.status in QUEUED }?.item

    @Synchronized
    fun exists(id: Long): Boolean = rows.any { it.item.dmId == id }

    @Synchronized
    fun totalOf(id: Long): Long = rows.firstOrNull { it.item.dmId == id }?.total ?: 0L

    fun setStatus(id: Long, status: Int) = update(id) { it.copy(status = status) }

    fun setTotal(id: Long, total: Long) = update(id) { it.copy(total = total) }

    @Synchronized
    private fun update(id: Long, change: (Row) -> Row) {
        val index = rows.indexOfFirst { it.item.dmId == id }
        if (index < 0) return
        val changed = change(rows[index])
        if (changed == rows[index]) return
        rows[index] = changed
        save()
    }

    /** Removes the row and its file (finished or partial); a running download stops at its next check. */
    fun delete(item: DownloadItem) {
        synchronized(this) {
            if (!rows.removeAll { it.item.dmId == item.dmId }) return
            save()
        }
        dir()?.let { File(it, item.fileName).delete() }
        partFile(item).delete()
    }

    /** Every row as a [DownloadState], with the bytes on disk so far. */
    private fun states(): List<DownloadState> {
        val snapshot = synchronized(this) { rows.toList() }
        val dir = dir()
        return snapshot.map { row ->
            val file = dir?.let { File(it, row.item.fileName) }
            val downloaded = if (file?.exists() == true) file.length() else partFile(row.item).length()
            DownloadState(row.item, row.status, downloaded, row.total, file)
        }
    }

    /**
     * Every row as a [DownloadState], newest first: again after every change, and once a second
     * while any title is still queued or downloading, so progress moves.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val downloads: Flow<List<DownloadState>> = changes.transformLatest {
        while (true) {
            val states = states().asReversed()
            emit(states)
            if (states.none { it.status in QUEUED }) break
            delay(1_000)
        }
    }.distinctUntilChanged().flowOn(Dispatchers.IO)

    private companion object {
        /** Statuses of a title not yet finished or failed. */
        val QUEUED = setOf(
            DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED,
        )
    }

    private fun save() {
        store.writeText(gson.toJson(rows))
        changes.value++
    }
}
