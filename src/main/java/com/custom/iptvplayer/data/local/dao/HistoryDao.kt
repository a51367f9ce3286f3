/*
 * Room access to watch_history, keyed by streamUrl: upsert replaces any earlier row for the same
 * URL, so each stream keeps only its latest position. Lists are per playlist or across several,
 * with the newest updatedAt first, and deletes work by URL or by playlist.
 */
package com.custom.iptvplayer.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.custom.iptvplayer.data.model.WatchHistory
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: WatchHistory)

    /**
     * Returns null when this stream has no history row.
     */
    @Query("SELECT * FROM watch_history WHERE streamUrl = :url")
    suspend fun get(url: String): WatchHistory?

    /** Newest activity first. */
    @Query(
        "SELECT * FROM watch_history WHERE playlistId = :playlistId " +
            "ORDER BY updatedAt DESC",
    )
    fun observe(playlistId: Long): Flow<List<WatchHistory>>

    /** History across several playlists, newest first. */
    @Query(
        "SELECT * FROM watch_history WHERE playlistId IN (:playlistIds) " +
            "ORDER BY updatedAt DESC",
    )
    fun observeFor(playlistIds: List<Long>): Flow<List<WatchHistory>>

    @Query("DELETE FROM watch_history WHERE streamUrl = :url")
    suspend fun delete(url: String)

    @Query("DELETE FROM watch_history WHERE playlistId = :playlistId")
    suspend fun clear(playlistId: Long)

    /** Wipe history across several playlists. */
    @Query("DELETE FROM watch_history WHERE playlistId IN (:playlistIds)")
    suspend fun clearFor(playlistIds: List<Long>)
}
