package com.custom.iptvplayer

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.custom.iptvplayer.data.download.DownloadRepository
import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.repository.ChannelRepository
import com.custom.iptvplayer.data.repository.EpgRepository
import com.custom.iptvplayer.data.repository.HistoryRepository
import com.custom.iptvplayer.data.repository.PlaylistRepository
import com.custom.iptvplayer.util.FeatureFlags
import com.custom.iptvplayer.util.PinManager
import com.custom.iptvplayer.util.PlayerPrefs
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

class IPTVApplication : Application(), ImageLoaderFactory {
    lateinit var database: AppDatabase
        private set
    lateinit var playlistRepository: PlaylistRepository
        private set
    lateinit var channelRepository: ChannelRepository
        private set
    lateinit var epgRepository: EpgRepository
        private set
    lateinit var historyRepository: HistoryRepository
        private set
    lateinit var pinManager: PinManager
        private set

    // Created on first use.
    val downloadRepository: DownloadRepository by lazy {
        DownloadRepository(this)
    }

    /**
     * Feature flags, created on first use.
     */
    val features: FeatureFlags by lazy { FeatureFlags(this) }

    /**
     * Player defaults + audio/subtitle memory.
     */
    val playerPrefs: PlayerPrefs by lazy { PlayerPrefs(this) }

    /**
     * Coil 2 ImageLoader tuned for poster-heavy playlists where some
     * provider URLs are slow to respond or have flaky TLS.
     *
     * Widens the timeouts, ignores HTTP cache headers, retries
     * transient failures and prefers IPv4 addresses.
     */
    override fun newImageLoader(): ImageLoader {
        // Cap concurrent fetches: 16 in total, 4 per host.
        val dispatcher = Dispatcher().apply {
            maxRequests = 16
            maxRequestsPerHost = 4
        }
        val client = OkHttpClient.Builder()
            .dispatcher(dispatcher)
            // 20s connect / 30s read to cover slow handshakes on some
            // providers.
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            // Let OkHttp retry on connection failures.
            .retryOnConnectionFailure(true)
            // Prefer IPv4 when both families resolve: IPv4 addresses
            // are sorted ahead of the others.
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    val all = Dns.SYSTEM.lookup(hostname)
                    return all.sortedBy { if (it is Inet4Address) 0 else 1 }
                }
            })
            // Masquerade as VLC so providers that gatekeep artwork by UA
            // still serve posters.
            .addInterceptor(Interceptor { chain ->
                val original = chain.request()
                val req = original.newBuilder()
                    .header("User-Agent", "VLC/3.0.20 LibVLC/3.0.20")
                    .build()

                // Retry transient network failures and error responses
                // with a short backoff. Hard 4xx (other than 408 / 429)
                // are returned without retry. TLS failures are neither
                // retried nor sent again over plain http.
                var lastError: IOException? = null
                var result: Response? = null
                var attempt = 0
                val maxRetries = 3
                while (attempt < maxRetries && result == null) {
                    try {
                        val response = chain.proceed(req)
                        val code = response.code
                        if (response.isSuccessful ||
                            (code in 400..499 && code != 408 && code != 429)
                        ) {
                            result = response
                        } else {
                            // Retryable error response.
                            if (attempt == maxRetries - 1) {
                                result = response
                            } else {
                                response.close()
                            }
                        }
                    } catch (e: SSLException) {
                        throw e
                    } catch (e: IOException) {
                        lastError = e
                        if (chain.call().isCanceled()) throw e
                    }
                    if (result == null && ++attempt < maxRetries) {
                        Thread.sleep(400L * attempt)
                    }
                }
                result ?: throw (lastError ?: IOException("image request failed"))
            })
            .build()

        return ImageLoader.Builder(this)
            .okHttpClient(client)
            // Ignore network cache headers: we maintain our own disk
            // cache below, and some providers set `no-store` even
            // though the poster never changes in practice.
            .respectCacheHeaders(false)
            // Skip hardware bitmaps; some devices fail to allocate them
            // under memory pressure.
            .allowHardware(false)
            .crossfade(true)
            .memoryCache {
                MemoryCache.Builder(this@IPTVApplication)
                    .maxSizePercent(0.25)  // of app memory budget
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("images"))
                    .maxSizePercent(0.05)  // 5% of free disk
                    .build()
            }
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        database = AppDatabase.getInstance(this)
        playlistRepository = PlaylistRepository(database)
        channelRepository = ChannelRepository(database)
        epgRepository = EpgRepository(database)
        historyRepository = HistoryRepository(database)
        pinManager = PinManager(this)
    }
}
