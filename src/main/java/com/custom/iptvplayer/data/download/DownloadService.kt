package com.custom.iptvplayer.data.download

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.custom.iptvplayer.IPTVApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloader as a foreground service. Pending titles are downloaded one at a time.
 * Each title is fetched with HTTP range requests that resume from the length of its
 * partial file; a failed attempt is waited out (5s→10s→15s… capped at 60s) and
 * retried. A title is given up on when its row was deleted, after [MAX_ATTEMPTS]
 * attempts, or once the provider has answered 404/410 [MAX_NOT_FOUND] times.
 */
class DownloadService : Service() {

    companion object {
        private const val CHANNEL = "downloads"
        private const val NOTIF_ID = 1001
        /** How long to wait before retrying, growing 5s by 5s up to a minute. */
        private const val RETRY_STEP_MS = 5_000L
        private const val MAX_RETRY_MS = 60_000L
        /** 404/410 replies a title is allowed before it is treated as gone. */
        private const val MAX_NOT_FOUND = 3
        /** Ceiling on a single title's attempts before it is marked failed. */
        private const val MAX_ATTEMPTS = 40

        fun start(context: Context) {
            val intent = Intent(context, DownloadService::class.java)
            context.startForegroundService(intent)
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private val repo: DownloadRepository by lazy {
        (applicationContext as IPTVApplication).downloadRepository
    }

    /** OkHttp client that follows redirects and retries failed connections itself. */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService requires startForeground soon after, so every start posts the
        // notification, even when a loop is already running.
        goForeground("Preparing download…", 0, 0)
        // Repeated starts reuse the running loop; only one title is ever downloaded at a time.
        if (job?.isActive != true) {
            job = scope.launch {
                while (isActive) {
                    // An empty queue ends the loop and the service stops itself.
                    val item = repo.nextPending() ?: break
                    download(item)
                }
                stopForegroundCompat()
                stopSelf()
            }
        }
        // If the system kills the service it may recreate it, and this method restarts the loop.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Downloads one title, retrying until it finishes, its row is deleted, the
     * attempts run out or the provider has answered 404/410 [MAX_NOT_FOUND] times.
     * Every IO failure backs off and retries from the on-disk offset.
     */
    private suspend fun download(item: DownloadItem) {
        val id = item.dmId
        val dir = repo.dir()
        // Without a directory there is nowhere to write, so the title fails with no retries.
        if (dir == null) {
            repo.setStatus(id, DownloadManager.STATUS_FAILED)
            return
        }

        val partFile = repo.partFile(item)
        val finalFile = File(dir, item.fileName)
        repo.setStatus(id, DownloadManager.STATUS_RUNNING)
        var attempts = 0
        var notFound = 0

        // onDestroy cancels the scope, which ends this loop between attempts.
        while (scope.isActive && attempts < MAX_ATTEMPTS) {
            if (!repo.exists(id)) { partFile.delete(); return } // deleted — stop, keep nothing

            // The part file's length is the resume offset; zero sends no Range header and fetches
            // from the start.
            var written = partFile.length()
            val request = Request.Builder()
                .url(item.url)
                .header("User-Agent", "VLC/3.0.20 LibVLC/3.0.20")
                .apply { if (written > 0) header("Range", "bytes=$written-") }
                .build()

            try {
                var total = repo.totalOf(id)
                http.newCall(request).execute().use { response ->
                    if (response.code == 416 && written > 0) {
                        // Our range starts at or beyond the end — the bytes we already
                        // hold are the whole file, so promote them below.
                        total = written
                        return@use
                    }
                    if (response.code == 404 || response.code == 410) {
                        notFound++
                        throw IOException("not found")
                    }
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body ?: throw IOException("empty reply")
                    // Only a 206 continues the partial file; any other reply rewrites it.
                    val resumed = response.code == 206 && written > 0
                    // Prefer the size after the slash in Content-Range, e.g. "bytes
                    // 1000-4999/5000" gives 5000; otherwise a resumed 4000-byte body plus 1000
                    // held gives 5000; otherwise keep the stored total.
                    total = response.header("Content-Range")
                        ?.substringAfterLast('/')
                        ?.toLongOrNull()
                        ?: if (body.contentLength() > 0) body.contentLength() +
                            if (resumed) written else 0
                        else total
                    if (total > 0) repo.setTotal(id, total)
                    repo.setStatus(id, DownloadManager.STATUS_RUNNING)
                    FileOutputStream(partFile, resumed).use { out ->
                        val input = body.byteStream()
                        val buffer = ByteArray(64 * 1024)
                        // A 200 reply to a range request carries the whole file, so the part file
                        // is truncated and the count restarts from zero.
                        if (!resumed) written = 0
                        var lastTick = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            written += n
                            // Update the notification once a second, not per chunk.
                            val now = System.currentTimeMillis()
                            // lastTick starts at 0, so the first chunk updates the notification
                            // straight away.
                            if (now - lastTick > 1_000) {
                                lastTick = now
                                // Because use is inline, this return leaves download() entirely,
                                // not just the read loop, so a row deleted mid-stream ends the
                                // title at once.
                                if (!repo.exists(id)) return
                                goForeground(item.title, written, total)
                            }
                        }
                    }
                }
                // A stream that ended before the known length is retried from the offset.
                if (total > 0 && partFile.length() < total) throw IOException("connection dropped")

                if (finalFile.exists()) finalFile.delete()
                // If the rename does not succeed, copy the bytes over and then drop the part file.
                if (!partFile.renameTo(finalFile)) {
                    partFile.copyTo(finalFile, overwrite = true)
                    partFile.delete()
                }
                repo.setStatus(id, DownloadManager.STATUS_SUCCESSFUL)
                notifyDone(item.title)
                return
            } catch (e: IOException) {
                // Falls through to the back-off and retry below.
            }

            // A 404/410 is counted before this check, so the third one fails the title without
            // another wait.
            attempts++
            if (notFound >= MAX_NOT_FOUND) break
            repo.setStatus(id, DownloadManager.STATUS_PAUSED)
            // 1 attempt waits 5s, 3 wait 15s, and 12 or more wait the 60s cap.
            val wait = (attempts * RETRY_STEP_MS).coerceAtMost(MAX_RETRY_MS)
            delay(wait)
            repo.setStatus(id, DownloadManager.STATUS_RUNNING)
        }
        // Gave up. The partial file is kept so a later resume can pick up from it.
        if (repo.exists(id)) repo.setStatus(id, DownloadManager.STATUS_FAILED)
    }

    private fun notification(title: String, done: Long, total: Long): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // For example, 2500 of 5000 bytes gives 50; an unknown total shows an indeterminate bar.
        val pct = if (total > 0) (100 * done / total).toInt() else 0
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(if (total > 0) "$pct%" else "Downloading…")
            .setProgress(100, pct, total <= 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun goForeground(title: String, done: Long, total: Long) {
        val notification = notification(title, done, total)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    private fun notifyDone(title: String) {
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText("Downloaded")
            .setAutoCancel(true)
            .build()
        runCatching {
            // Keyed by the title's hash, so the done notice is separate from the progress
            // notification; failures to post are ignored.
            getSystemService(NotificationManager::class.java).notify(title.hashCode(), n)
        }
    }

    /**
     * Removes the progress notification along with foreground status.
     */
    private fun stopForegroundCompat() = stopForeground(STOP_FOREGROUND_REMOVE)
}
