package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.local.dao.CategoryCount
import com.custom.iptvplayer.data.local.dao.CategoryNameRow
import com.custom.iptvplayer.data.local.dao.MergedCategoryRow
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.HiddenCategory
import kotlinx.coroutines.flow.Flow

/**
 * Every method delegates straight to db.channelDao(); this class holds no state or cache of its
 * own.
 */
class ChannelRepository(private val db: AppDatabase) {

    // ---- Single-playlist ----
    fun observeChannels(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<List<Channel>> =
        db.channelDao().observeChannels(playlistId, type)
    /**
     * Single-playlist queries fall back to ContentType.LIVE when no type is passed.
     */
    fun observeChannelsInCategory(playlistId: Long, categoryId: String, type: ContentType = ContentType.LIVE): Flow<List<Channel>> =
        db.channelDao().observeChannelsInCategory(playlistId, categoryId, type)
    fun observeCategories(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<List<Category>> =
        db.channelDao().observeCategories(playlistId, type)
    fun observeCategoryCounts(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<List<CategoryCount>> =
        db.channelDao().observeCategoryCounts(playlistId, type)
    fun observeFavoriteCount(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<Int> =
        db.channelDao().observeFavoriteCount(playlistId, type)
    fun observeFavorites(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<List<Channel>> =
        db.channelDao().observeFavorites(playlistId, type)
    /**
     * Unlike search, this takes no content type, so results are not limited to LIVE.
     */
    fun searchAll(playlistId: Long, query: String): Flow<List<Channel>> =
        db.channelDao().searchAll(playlistId, query)
    fun searchAcross(playlistIds: List<Long>, query: String): Flow<List<Channel>> =
        db.channelDao().searchAcross(playlistIds, query)
    fun search(playlistId: Long, query: String, type: ContentType = ContentType.LIVE): Flow<List<Channel>> =
        db.channelDao().search(playlistId, query, type)
    /**
     * Sets the flag to the given value rather than flipping it, so the caller passes the new
     * state.
     */
    suspend fun toggleFavorite(id: Long, isFavorite: Boolean) {
        db.channelDao().setFavorite(id, isFavorite)
    }
    suspend fun getById(id: Long) = db.channelDao().getById(id)

    // ---- Merged (multi-playlist) ----
    fun observeMergedCategories(ids: List<Long>, activeId: Long, type: ContentType): Flow<List<MergedCategoryRow>> =
        db.channelDao().observeMergedCategories(ids, activeId, type)

    // ---- All categories ----
    fun observeAllCategories(playlistId: Long, type: ContentType): Flow<List<Category>> =
        db.channelDao().observeAllCategories(playlistId, type)
    fun observeAllCategoryCounts(playlistId: Long, type: ContentType): Flow<List<CategoryCount>> =
        db.channelDao().observeAllCategoryCounts(playlistId, type)

    // ---- Hidden categories ----
    fun observeHidden(playlistId: Long, type: ContentType): Flow<List<HiddenCategory>> =
        db.channelDao().observeHidden(playlistId, type)

    fun observeMergedCategoryCounts(ids: List<Long>, type: ContentType): Flow<List<CategoryCount>> =
        db.channelDao().observeMergedCategoryCounts(ids, type)

    /**
     * The merged category is selected by name, not by category id, across all listed playlists.
     */
    fun observeChannelsInMergedCategory(ids: List<Long>, activeId: Long, name: String, type: ContentType): Flow<List<Channel>> =
        db.channelDao().observeChannelsInMergedCategory(ids, activeId, name, type)

    fun observeChannelsAcross(ids: List<Long>, activeId: Long, type: ContentType): Flow<List<Channel>> =
        db.channelDao().observeChannelsAcross(ids, activeId, type)

    fun observeFavoritesAcross(ids: List<Long>, type: ContentType): Flow<List<Channel>> =
        db.channelDao().observeFavoritesAcross(ids, type)

    fun observeFavoriteCountAcross(ids: List<Long>, type: ContentType): Flow<Int> =
        db.channelDao().observeFavoriteCountAcross(ids, type)

    fun observeCategoryNames(ids: List<Long>): Flow<List<CategoryNameRow>> =
        db.channelDao().observeCategoryNames(ids)

    /**
     * Builds one HiddenCategory row per category id for this playlist and content type; the same
     * rows are hidden or unhidden depending on the flag.
     */
    suspend fun setHidden(playlistId: Long, type: ContentType, categoryIds: Collection<String>, hidden: Boolean) {
        val rows = categoryIds.map { HiddenCategory(playlistId, type, it) }
        // An empty id collection returns here, so the DAO is never called with an empty list.
        if (rows.isEmpty()) return
        val dao = db.channelDao()
        if (hidden) dao.hide(rows) else dao.unhide(rows)
    }
}
