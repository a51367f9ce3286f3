package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.model.EpgProgram
import com.custom.iptvplayer.data.parser.XmltvParser
import com.custom.iptvplayer.data.remote.NetworkModule
import java.io.BufferedInputStream
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the playlist's XMLTV guide and stores it in the local database.
 * All guide data is then read out of the database.
 *
 * The download is sniffed by its gzip magic bytes rather than trusted by file
 * name.
 */
class EpgRepository(private val db: AppDatabase) {

    private val _status = MutableStateFlow(EpgStatus())
    val status: StateFlow<EpgStatus> = _status

    private val mutex = Mutex()
    private var loadedUrl: String? = null

    // Longer read timeout and no call timeout for the large guide download.
    private val client by lazy {
        NetworkModule.okHttpClient.newBuilder()
            .readTimeout(180, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Make sure the guide for [epgUrl] is present. Downloads it when the
     * database has no upcoming programmes or was loaded from a different URL;
     * otherwise it is a no-op.
     */
    suspend fun ensureLoaded(epgUrl: String) {
        val now = System.currentTimeMillis()
        val hasFresh = db.epgDao().countFuture(now) > 0
        // A null loadedUrl means no guide has been loaded in this process, so whatever upcoming
        // programmes the database already holds are accepted for any URL.
        val sameGuide = loadedUrl == null || loadedUrl == epgUrl
        if (hasFresh && sameGuide) {
            loadedUrl = epgUrl
            return
        }
        refreshEpg(epgUrl)
    }

    /** Downloads and stores the full guide. Returns the number of stored programmes, or the failure. */
    suspend fun refreshEpg(epgUrl: String): Result<Int> = withContext(Dispatchers.IO) {
        // Concurrent refreshes run one after another and each downloads again. The check in
        // ensureLoaded is outside this lock.
        mutex.withLock {
            _status.value = EpgStatus(loading = true)
            val result = runCatching {
                // A comma-separated list of guide URLs is fetched and merged.
                val urls = epgUrl.split(",")
                    .map { it.trim() }
                    .filter { it.startsWith("http") }

                val programmes = ArrayList<EpgProgram>()
                var lastError: Throwable? = null
                for (url in urls) {
                    runCatching { download(url) }
                        .onSuccess { programmes.addAll(it) }
                        .onFailure { lastError = it }
                }
                // A failing URL is ignored when another one yields programmes. If every URL fails,
                // only the last error is reported. If none starts with "http", the generic
                // exception is thrown.
                if (programmes.isEmpty()) {
                    throw lastError ?: IllegalStateException("The guide file had no programmes")
                }

                val now = System.currentTimeMillis()
                // Keeps shows ending after two hours ago and starting within 72 hours. At 10:00, a
                // show ending at 08:30 stays, but one ending at 07:59 is dropped.
                val keep = programmes.filter {
                    it.endTimeMillis > now - 2 * 60 * 60 * 1000L &&            // ignore the deep past
                        it.startTimeMillis < now + 72 * 60 * 60 * 1000L        // ~3 days ahead
                }
                // The old guide is cleared only after at least one download produced programmes,
                // so a failed refresh keeps the previous data.
                db.epgDao().clearAll()
                // Write in chunks.
                keep.chunked(2_000).forEach { db.epgDao().insertAll(it) }
                keep.size
            }
            if (result.isSuccess) loadedUrl = epgUrl
            result.onFailure {
                _status.value = EpgStatus(
                    loading = false,
                    message = "Couldn't load the TV guide: ${it.message ?: it.javaClass.simpleName}"
                )
            }.onSuccess {
                // Zero kept programmes still counts as success, with an explanatory message.
                _status.value = EpgStatus(
                    loading = false,
                    message = if (it == 0) "Guide loaded but it has no upcoming programmes." else null
                )
            }
            result
        }
    }

    private fun download(url: String): List<EpgProgram> {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Guide server answered ${response.code}")
            val body = requireNotNull(response.body)
            // Sniff magic bytes instead of guessing from the URL.
            val raw = BufferedInputStream(body.byteStream(), 64 * 1024)
            // Mark and reset let the first two bytes be peeked without consuming them, so the
            // parser still sees the whole body.
            raw.mark(2)
            val b0 = raw.read()
            val b1 = raw.read()
            raw.reset()
            // 0x1F 0x8B is the gzip magic number. An empty body reads -1 twice and is passed on
            // uncompressed.
            val stream = if (b0 == 0x1F && b1 == 0x8B) GZIPInputStream(raw, 64 * 1024) else raw
            stream.use { return XmltvParser.parse(it) }
        }
    }

    // --- Reads out of the local database ---

    /** Upcoming programmes for one channel. */
    fun observeUpcoming(epgChannelId: String, fromMillis: Long = System.currentTimeMillis()): Flow<List<EpgProgram>> =
        db.epgDao().observeUpcoming(epgChannelId, fromMillis, 20)

    suspend fun getCurrentProgram(epgChannelId: String): EpgProgram? =
        db.epgDao().getCurrentProgram(epgChannelId, System.currentTimeMillis())

    fun observeNext(nowMillis: Long): Flow<List<EpgProgram>> = db.epgDao().observeNext(nowMillis)
    fun observeCurrent(nowMillis: Long): Flow<List<EpgProgram>> = db.epgDao().observeCurrent(nowMillis)
    fun observeWindow(fromMillis: Long, toMillis: Long): Flow<List<EpgProgram>> =
        db.epgDao().observeWindow(fromMillis, toMillis)
    fun observeForChannelsInWindow(channelIds: List<String>, fromMillis: Long, toMillis: Long): Flow<List<EpgProgram>> =
        db.epgDao().observeForChannelsInWindow(channelIds, fromMillis, toMillis)

    /** Programmes airing at [nowMillis]. */
    fun observeNowPlaying(nowMillis: Long): Flow<List<EpgProgram>> = observeCurrent(nowMillis)

    /** The next programme of every channel that has one airing at [nowMillis]: one per channel. */
    fun observeNextUp(nowMillis: Long): Flow<List<EpgProgram>> =
        observeNext(nowMillis).map { programs -> programs.distinctBy { it.epgChannelId } }

    /**
     * Moves the stored guide's window up to now once per [resetTimeShiftCache]: programmes that
     * ended before the window refreshEpg keeps (two hours back) are dropped.
     */
    suspend fun resyncTimeShiftCache() {
        if (syncedAt != 0L) return
        val now = System.currentTimeMillis()
        db.epgDao().purgeOld(now - 2 * 60 * 60 * 1000L)
        syncedAt = now
    }

    companion object {
        /** When the guide window was last moved up to now; 0 = not since the last reset. */
        @Volatile
        private var syncedAt = 0L

        /** Forgets the last resync, so the next [resyncTimeShiftCache] runs again. */
        fun resetTimeShiftCache() {
            syncedAt = 0L
        }
    }
}
