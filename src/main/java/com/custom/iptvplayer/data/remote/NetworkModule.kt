package com.custom.iptvplayer.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Shared HTTP client and the Xtream API services.
 *
 * The services take absolute `@Url`s from [XtreamUrlBuilder], so the playlist's own server
 * is used for every call and the base URL below is only Retrofit's required placeholder.
 */
object NetworkModule {

    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl("http://localhost/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val xtreamService: XtreamService by lazy { retrofit.create(XtreamService::class.java) }

    val xtreamVodService: XtreamVodService by lazy { retrofit.create(XtreamVodService::class.java) }
}
