package com.custom.iptvplayer.data.remote

import retrofit2.http.GET
import retrofit2.http.Url

/**
 * Xtream Codes API client.
 *
 * Endpoints are accessed via fully absolute dynamic URLs. An absolute `@Url`
 * tells Retrofit this is already a complete URL (not a relative path), and it
 * is used exactly as provided.
 */
interface XtreamService {

    /**
     * Each call takes a complete URL from XtreamUrlBuilder, with the credentials already encoded
     * inside it.
     */
    @GET
    suspend fun authenticate(@Url url: String): XtreamAuthResponse

    @GET
    suspend fun getLiveCategories(@Url url: String): List<XtreamCategory>

    @GET
    suspend fun getLiveStreams(@Url url: String): List<XtreamLiveStream>
}
