package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.remote.NetworkModule
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

// Client for long playlist downloads: the shared client with a 3-minute read
// timeout and a 10-minute call timeout.
internal val slowClient: OkHttpClient by lazy {
    // newBuilder keeps the shared client's settings and connection pool; only these timeouts
    // differ.
    NetworkModule.okHttpClient.newBuilder()
        .readTimeout(3, TimeUnit.MINUTES)
        .callTimeout(10, TimeUnit.MINUTES)
        .build()
}
