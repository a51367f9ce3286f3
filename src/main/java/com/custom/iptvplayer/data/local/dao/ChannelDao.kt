/*
 * Room queries over the channels, categories and hidden_categories tables, serving one playlist,
 * several playlists at once, or a merged view that folds same-named categories together. Reads
 * return Flows that Room re-emits when a queried table changes, and writes are suspend functions.
 * Most channel lists put favorites first, then sortOrder and name. The merged queries treat an
 * empty categoryId as '0' on both sides, and their type tags are SQL literals that must equal the
 * ContentType names stored in the type column.
 */
package com.custom.iptvplayer.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.HiddenCategory
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelDao {

    /**
     * REPLACE deletes any row that conflicts on a key and inserts the new one, so re-importing
     * overwrites rows with the same key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannels(channels: List<Channel>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(categories: List<Category>)

    /**
     * Clears only channels; categories and hidden categories are removed by their own calls.
     */
    @Query("DELETE FROM channels WHERE playlistId = :playlistId")
    suspend fun clearForPlaylist(playlistId: Long)

    @Query("DELETE FROM categories WHERE playlistId = :playlistId")
    suspend fun clearCategoriesForPlaylist(playlistId: Long)

    /**
     * Returns null when no channel has this id.
     */
    @Query("SELECT * FROM channels WHERE id = :id")
    suspend fun getById(id: Long): Channel?

    @Query("SELECT * FROM channels WHERE isFavorite = 1 AND playlistId = :playlistId")
    suspend fun getFavorites(playlistId: Long): List<Channel>

    /**
     * Every Flow here that filters or orders on isFavorite re-emits after this update.
     */
    @Query("UPDATE channels SET isFavorite = :isFavorite WHERE id = :id")
    suspend fun setFavorite(id: Long, isFavorite: Boolean)

    /** Channels of the chosen [type] whose name contains [query]. */
    @Query(
        """
        SELECT * FROM channels
        WHERE playlistId = :playlistId AND type = :type
          AND name LIKE '%' || :query || '%'
        ORDER BY isFavorite DESC, sortOrder ASC, name ASC
        """
    )
    /**
     * The query is bound between % wildcards, so % or _ typed by the user still act as LIKE
     * wildcards, and an empty query matches every name. SQLite's LIKE ignores case only for ASCII
     * letters.
     */
    fun search(playlistId: Long, query: String, type: ContentType): Flow<List<Channel>>

    /** Every channel regardless of type. */
    @Query(
        "SELECT * FROM channels WHERE playlistId = :playlistId AND name LIKE '%' || :query || '%' " +
            "ORDER BY isFavorite DESC, name ASC",
    )
    /**
     * Unlike search, sortOrder is not used, so favorites tie-break straight on name.
     */
    fun searchAll(playlistId: Long, query: String): Flow<List<Channel>>

    @Query(
        "SELECT * FROM channels WHERE playlistId = :playlistId AND type = :type " +
            "ORDER BY isFavorite DESC, sortOrder ASC, name ASC",
    )
    fun observeChannels(playlistId: Long, type: ContentType): Flow<List<Channel>>

    @Query(
        "SELECT * FROM channels WHERE playlistId = :playlistId AND type = :type " +
            "AND categoryId = :categoryId ORDER BY isFavorite DESC, sortOrder ASC, name ASC",
    )
    fun observeChannelsInCategory(playlistId: Long, categoryId: String, type: ContentType): Flow<List<Channel>>

    @Query(
        "SELECT * FROM channels WHERE isFavorite = 1 AND playlistId = :playlistId AND type = :type " +
            "ORDER BY lastWatched DESC",
    )
    /**
     * Newest lastWatched first; SQLite sorts NULL lowest, so favorites never watched come last.
     */
    fun observeFavorites(playlistId: Long, type: ContentType): Flow<List<Channel>>

    @Query(
        "SELECT COUNT(*) FROM channels WHERE isFavorite = 1 AND playlistId = :playlistId AND type = :type",
    )
    fun observeFavoriteCount(playlistId: Long, type: ContentType): Flow<Int>

    @Query("SELECT * FROM categories WHERE playlistId = :playlistId AND type = :type ORDER BY sortOrder ASC, name ASC")
    fun observeCategories(playlistId: Long, type: ContentType): Flow<List<Category>>

    /** Every category of the given type. */
    @Query("SELECT * FROM categories WHERE playlistId = :playlistId AND type = :type ORDER BY sortOrder ASC, name ASC")
    fun observeAllCategories(playlistId: Long, type: ContentType): Flow<List<Category>>

    // ----- Hidden-category state -------------------------------------------------------------------

    @Query("SELECT * FROM hidden_categories WHERE playlistId = :playlistId AND contentType = :type")
    fun observeHidden(playlistId: Long, type: ContentType): Flow<List<HiddenCategory>>

    /**
     * IGNORE skips rows already stored under the composite key, so hiding an already hidden
     * category does nothing instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun hide(items: List<HiddenCategory>)

    @Delete
    suspend fun unhide(items: List<HiddenCategory>)

    @Query("DELETE FROM hidden_categories WHERE playlistId = :playlistId")
    suspend fun clearHiddenForPlaylist(playlistId: Long)

    /** Channel count per category for a given type. */
    @Query(
        "SELECT categoryId, COUNT(*) AS total FROM channels " +
            "WHERE playlistId = :playlistId AND type = :type " +
            "GROUP BY categoryId",
    )
    /**
     * Groups by the raw categoryId, so an empty id is not folded into '0' as in the merged
     * queries.
     */
    fun observeCategoryCounts(playlistId: Long, type: ContentType): Flow<List<CategoryCount>>

    // ----- Multi-playlist global views -------------------------------------------------------------

    @Query(
        "SELECT * FROM channels WHERE isFavorite = 1 AND playlistId IN (:ids) AND type = :type " +
            "ORDER BY lastWatched DESC",
    )
    fun observeFavoritesAcross(ids: List<Long>, type: ContentType): Flow<List<Channel>>

    @Query(
        "SELECT COUNT(*) FROM channels WHERE isFavorite = 1 AND playlistId IN (:ids) AND type = :type",
    )
    fun observeFavoriteCountAcross(ids: List<Long>, type: ContentType): Flow<Int>

    @Query(
        "SELECT * FROM channels WHERE playlistId IN (:playlistIds) AND name LIKE '%' || :query || '%' " +
            "ORDER BY isFavorite DESC, name ASC",
    )
    fun searchAcross(playlistIds: List<Long>, query: String): Flow<List<Channel>>

    /** Names for categories across several playlists. */
    @Query(
        "SELECT playlistId, type AS contentType, categoryId, name FROM categories " +
            "WHERE playlistId IN (:ids)",
    )
    /**
     * type is aliased to contentType so Room can map each column onto CategoryNameRow by name.
     */
    fun observeCategoryNames(ids: List<Long>): Flow<List<CategoryNameRow>>

    @Query(
        "SELECT categoryId, COUNT(*) AS total FROM channels " +
            "WHERE playlistId = :playlistId AND type = :type GROUP BY categoryId " +
            "ORDER BY total DESC",
    )
    /**
     * Same grouping as observeCategoryCounts, but the largest categories come first.
     */
    fun observeAllCategoryCounts(playlistId: Long, type: ContentType): Flow<List<CategoryCount>>

    // ----- Merged-category views -------------------------------------------------------------------
    // Members are encoded "<playlistId>|<type>|<categoryId>".

    /** Merged categories: each row's name plus the set of its member IDs. */
    @Query(
        "SELECT name, MIN(sortOrder) AS sortOrder, " +
            "group_concat(pid || '|' || ct || '|' || catRaw, ',') AS members FROM (" +
            "SELECT playlistId AS pid, 'LIVE' AS ct, categoryId AS catRaw, name, sortOrder FROM categories WHERE type = 'LIVE' AND playlistId IN (:ids) " +
            "UNION ALL SELECT playlistId AS pid, 'MOVIE' AS ct, categoryId AS catRaw, name, sortOrder FROM categories WHERE type = 'MOVIE' AND playlistId IN (:ids) " +
            "UNION ALL SELECT playlistId AS pid, 'SERIES' AS ct, categoryId AS catRaw, name, sortOrder FROM categories WHERE type = 'SERIES' AND playlistId IN (:ids)" +
            ") GROUP BY name ORDER BY sortOrder, name",
    )
    /**
     * Groups by name alone, so same-named categories from any playlist and any type become one
     * row. Example: "Sports" as LIVE 12 in playlist 3 and MOVIE 7 in playlist 5 gives members
     * "3|LIVE|12,5|MOVIE|7" and the lower sortOrder. The type tags are literals, so they must equal
     * the ContentType names stored in categories.type.
     */
    fun observeMergedCategories(ids: List<Long>): Flow<List<MergedCategoryRow>>

    /** Channel/episode count per merged category (by merged name). */
    @Query(
        "SELECT cat.name AS categoryId, COUNT(*) AS total FROM channels c " +
            "JOIN categories cat ON cat.playlistId = c.playlistId AND cat.type = c.type " +
            "  AND COALESCE(NULLIF(cat.categoryId,''),'0') = COALESCE(NULLIF(c.categoryId,''),'0') " +
            "WHERE c.type = :type AND c.playlistId IN (:ids) " +
            "GROUP BY cat.name",
    )
    /**
     * An empty categoryId is treated as '0' on both sides, so a channel with '' joins a category
     * whose id is '0', and vice versa. Counts are per category name, which the rows carry as
     * their categoryId.
     */
    fun observeMergedCategoryCounts(ids: List<Long>, type: ContentType): Flow<List<CategoryCount>>

    /** Items of one merged category: the active playlist's own members + merge rows. */
    @Query(
        "SELECT * FROM channels WHERE type = :type AND (" +
            "(playlistId = :activeId AND COALESCE(NULLIF(categoryId,''),'0') IN (" +
            "SELECT COALESCE(NULLIF(categoryId,''),'0') FROM categories WHERE playlistId = :activeId AND type = :type AND name = :name)) " +
            "OR (playlistId || '|' || type || '|' || COALESCE(NULLIF(categoryId,''),'0')) IN " +
            "(SELECT pid || '|' || ct || '|' || COALESCE(NULLIF(catRaw,''),'0') FROM (" +
            "SELECT playlistId AS pid, 'LIVE' AS ct, categoryId AS catRaw, name FROM categories WHERE type = 'LIVE' AND playlistId IN (:ids) " +
            "UNION ALL SELECT playlistId AS pid, 'MOVIE' AS ct, categoryId AS catRaw, name FROM categories WHERE type = 'MOVIE' AND playlistId IN (:ids) " +
            "UNION ALL SELECT playlistId AS pid, 'SERIES' AS ct, categoryId AS catRaw, name FROM categories WHERE type = 'SERIES' AND playlistId IN (:ids)" +
            ") WHERE name = :name)" +
            ") ORDER BY isFavorite DESC, name ASC",
    )
    /**
     * A channel of type qualifies two ways: it belongs to activeId and its normalized id is one of
     * that playlist's categories named name, or its "playlistId|type|id" key equals a key built
     * from a category named name in any playlist of ids. Example: name "Sports", ids [3,5],
     * activeId 3, type LIVE gives playlist 3's and playlist 5's LIVE channels in their Sports
     * categories; a MOVIE Sports key never equals a LIVE channel's key. activeId need not be in
     * ids.
     */
    fun observeChannelsInMergedCategory(ids: List<Long>, activeId: Long, name: String, type: ContentType): Flow<List<Channel>>

    /** All channels for the merged view (active playlist U merge rows). */
    @Query(
        "SELECT c.* FROM channels c " +
            "LEFT JOIN categories cat ON cat.playlistId = c.playlistId AND cat.type = c.type " +
            "  AND COALESCE(NULLIF(cat.categoryId,''),'0') = COALESCE(NULLIF(c.categoryId,''),'0') " +
            "WHERE c.type = :type AND (" +
            "(c.playlistId = :activeId AND COALESCE(NULLIF(c.categoryId,''),'0') = COALESCE(NULLIF(cat.categoryId,''),'0')) " +
            "OR (c.playlistId || '|' || c.type || '|' || COALESCE(NULLIF(c.categoryId,''),'0')) IN " +
            "(SELECT pid || '|' || ct || '|' || COALESCE(NULLIF(catRaw,''),'0') FROM (" +
            "SELECT playlistId AS pid, 'LIVE' AS ct, categoryId AS catRaw, name FROM categories WHERE type = 'LIVE' AND playlistId IN (:ids) " +
            "UNION ALL SELECT playlistId AS pid, 'MOVIE' AS ct, categoryId AS catRaw, name FROM categories WHERE type = 'MOVIE' AND playlistId IN (:ids) " +
            "UNION ALL SELECT playlistId AS pid, 'SERIES' AS ct, categoryId AS catRaw, name FROM categories WHERE type = 'SERIES' AND playlistId IN (:ids)" +
            "))) ORDER BY c.isFavorite DESC, c.sortOrder ASC, c.name ASC",
    )
    /**
     * The member branch has no name filter, so it takes every channel in ids whose playlist, type
     * and normalized id have a category row. When the LEFT JOIN finds no category, the cat side
     * still normalizes to '0', so an active-playlist channel without a category row passes only if
     * its own id is empty or '0'; one with id '5' and no row is left out unless the member branch
     * matches it.
     */
    fun observeChannelsAcross(ids: List<Long>, activeId: Long, type: ContentType): Flow<List<Channel>>

    /**
     * Gives channels of [type] without a guide id the id of a guide channel named like them
     * (ignoring case). Returns the number of channels changed.
     */
    @Query(
        "UPDATE channels SET epgChannelId = (SELECT p.channelId FROM epg_programs p " +
            "WHERE lower(p.channelId) = lower(channels.name) LIMIT 1) " +
            "WHERE type = :type AND (epgChannelId IS NULL OR epgChannelId = '') " +
            "AND lower(name) IN (SELECT lower(channelId) FROM epg_programs)",
    )
    /**
     * Names are compared whole, lowered with lower() (ASCII only in SQLite), against
     * epg_programs.channelId; the subquery takes one match with LIMIT 1 and no ORDER BY, and the
     * IN filter stops unmatched channels from being set to NULL. Example: a channel "Sport HD"
     * with an empty guide id and programmes on "sport hd" gets "sport hd". Room returns the
     * UPDATE's changed-row count.
     */
    suspend fun backfillEpgIds(type: ContentType): Int
}
