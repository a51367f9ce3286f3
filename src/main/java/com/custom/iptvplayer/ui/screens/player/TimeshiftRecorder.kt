package com.custom.iptvplayer.ui.screens.player

import com.custom.iptvplayer.data.remote.NetworkModule
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Pause support for a live channel.
 *
 * Pausing starts downloading the channel into a single file ([start] replaces any earlier
 * one) that playback can continue from; [stop] ends the download and deletes the file.
 * Every start/stop bumps [generation], so a download that has been superseded stops
 * writing and can't change the state of a newer recording.
 */
class TimeshiftRecorder(private val dir: File) {

    /** Where the paused copy is being written, or null when nothing is recorded. */
    var file: File? = null
        private set

    /** True while bytes are still flowing into [file]. */
    @Volatile
    var recording: Boolean = false
        private set

    /** When the current recording began (wall clock). */
    @Volatile
    var startedAt: Long = 0
        private set

    /**
     * Set when the recording ended by itself rather than because the viewer unpaused —
     * the channel stopped sending, the size cap was hit, or the download failed.
     * Null otherwise.
     */
    @Volatile
    var stoppedReason: String? = null
        private set

    private var job: Job? = null

    /** Bumped on every start/stop; a download only writes while its own number is current. */
    @Volatile
    private var generation = 0

    // A live stream has no natural end, so there is no call timeout; the read timeout
    // ends the download when the server goes silent.
    private val client by lazy {
        NetworkModule.okHttpClient.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .build()
    }

    /** Begin downloading [url] from byte 0 into the recording file, replacing any earlier one. */
    fun start(url: String, scope: CoroutineScope) {
        // Bumping the generation first makes any earlier download stop writing and leaves its
        // finally block unable to clear the new recording flag.
        stop()
        // There is only ever one recording file, so a new pause overwrites whatever the last one
        // left behind.
        val f = File(dir, "timeshift.ts").also { it.delete() }
        file = f
        stoppedReason = null
        recording = true
        startedAt = System.currentTimeMillis()
        // This is captured after stop() has already bumped the counter, so no older job can share
        // it.
        val myGeneration = ++generation
        job = scope.launch(Dispatchers.IO) {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("server answered ${resp.code}")
                    val input = resp.body?.byteStream() ?: throw IOException("no data")
                    // A newer start() may already be writing this path; opening it would empty it.
                    if (generation != myGeneration) return@launch
                    f.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        // The loop ends on coroutine cancellation, on stop() clearing recording,
                        // or on a newer start() changing the generation.
                        while (
                            isActive &&
                            recording &&
                            generation == myGeneration
                        ) {
                            val n = input.read(buf)
                            // A negative read count means the server closed the stream.
                            if (n < 0) {
                                stoppedReason = "The channel stopped sending."
                                break
                            }
                            out.write(buf, 0, n)
                            // This is checked after each write, so the file can pass the cap by up
                            // to one 64 KiB chunk before the loop stops.
                            if (f.length() > MAX_BYTES) {
                                stoppedReason = "Pause limit reached."
                                break
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Cancelling the job or closing the connection also lands here, so a reason is
                // only recorded when this download is still the current one and the viewer did not
                // stop it.
                if (recording && generation == myGeneration) {
                    stoppedReason = "Recording stopped (${e.message ?: "connection lost"})."
                }
            } finally {
                // Only the current download may clear the flag, so an old job finishing late
                // cannot end a newer recording.
                if (generation == myGeneration) recording = false
            }
        }
    }

    /** Stop downloading and delete whatever was recorded. */
    fun stop() {
        generation++
        recording = false
        job?.cancel()
        job = null
        file?.delete()
        file = null
    }

    /** Drop a leftover recording file unless a recording is still in progress. */
    fun cleanUpLeftovers() {
        // Deletion failures are ignored; a missing file is not an error.
        if (!recording) runCatching { File(dir, "timeshift.ts").delete() }
    }

    companion object {
        /** Size cap for the recording file (3 GiB); exceeding it ends the recording. */
        const val MAX_BYTES = 3L * 1024 * 1024 * 1024
    }
}
