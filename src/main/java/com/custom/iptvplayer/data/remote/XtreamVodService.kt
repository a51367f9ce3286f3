package com.custom.iptvplayer.data.remote

import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * Xtream VOD (movies) and Series API client.
 *
 * Like [XtreamService], every call takes a fully-absolute `@Url` built by
 * [XtreamUrlBuilder].
 */
interface XtreamVodService {
    /**
     * Category lists reuse XtreamCategory, the same shape as the live API.
     */
    @GET
    suspend fun getVodCategories(@Url url: String): List<XtreamCategory>

    @GET
    suspend fun getVodStreams(@Url url: String): List<XtreamVodStream>

    @GET
    suspend fun getSeriesCategories(@Url url: String): List<XtreamCategory>

    @GET
    suspend fun getSeriesList(@Url url: String): List<XtreamSeries>

    /** Per-movie detail, returned as a raw JSON object. */
    @GET
    suspend fun getVodInfo(@Url url: String): JsonObject

    /**
     * Series detail also stays a raw JsonObject, and callers read its fields by key.
     */
    @GET
    suspend fun getSeriesInfo(@Url url: String): JsonObject
}
