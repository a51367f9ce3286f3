package com.custom.iptvplayer.ui.screens.player

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile

/**
 * Read-only [androidx.media3.datasource.DataSource] that streams a file which may
 * still be growing. Instead of signalling end of input when it catches up with the
 * writer, it waits for more bytes to be appended, and only returns EOF once the
 * [stillGrowing] probe turns false.
 *
 * Applies the `bytesTransferred`/`transferStarted`/`transferEnded` bookkeeping so
 * transfer listeners see the read correctly.
 */
internal class GrowingFileDataSource(
    private val file: File,
    private val stillGrowing: () -> Boolean
) : BaseDataSource(/* isNetwork = */ false) {

    private var uri: Uri? = null
    private var raf: RandomAccessFile? = null
    private var opened = false

    override fun getUri(): Uri? = uri

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        val handle = RandomAccessFile(file, "r")
        // Seeking past the current end is allowed. Reads then wait until the writer passes that
        // position.
        handle.seek(dataSpec.position)
        raf = handle
        opened = true
        transferStarted(dataSpec)
        // Unknown (open-ended) length: the file keeps growing while it is read.
        return C.LENGTH_UNSET.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // A zero-length read returns 0 without touching the file or the wait loop.
        if (length == 0) return 0
        // Reading after close reports end of input.
        val handle = raf ?: return C.RESULT_END_OF_INPUT
        var waitedMs = 0
        while (true) {
            // Returns -1 at the current end without moving the file pointer, so a later retry
            // picks up appended bytes.
            val read = handle.read(buffer, offset, length)
            if (read > 0) {
                bytesTransferred(read)
                return read
            }
            // No bytes available right now. If the writer has finished, this is the
            // true end of the stream; otherwise wait for it to append more.
            if (!stillGrowing()) return C.RESULT_END_OF_INPUT
            // The limit applies to each read call. With 40 ms sleeps it throws after about 30,040
            // ms without new data.
            if (waitedMs > 30_000) throw IOException("Timeshift stalled")
            try {
                Thread.sleep(40)
                waitedMs += 40
            } catch (e: InterruptedException) {
                // Surface an interrupt as an I/O error instead of waiting on.
                throw InterruptedIOException()
            }
        }
    }

    override fun close() {
        try {
            // Close errors are swallowed so the handle is still cleared and listeners are still
            // notified.
            raf?.close()
        } catch (_: Exception) {
        }
        raf = null
        // Pairs transferEnded with transferStarted once per open. A double close or a close
        // without an open skips it.
        if (opened) {
            opened = false
            transferEnded()
        }
        uri = null
    }
}
