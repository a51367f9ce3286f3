/*
 * Passes watch-history reads and writes straight through to the database's history DAO, grouping
 * entries by playlist id for observing and clearing, and addressing single entries by their URL.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.model.WatchHistory
import kotlinx.coroutines.flow.Flow

class HistoryRepository(private val db: AppDatabase) {

    fun observe(playlistId: Long): Flow<List<WatchHistory>> =
        db.historyDao().observe(playlistId)

    /**
     * Covers several playlists in one stream, unlike observe, which takes a single id.
     */
    fun observeFor(playlistIds: List<Long>): Flow<List<WatchHistory>> =
        db.historyDao().observeFor(playlistIds)

    suspend fun clearFor(playlistIds: List<Long>) {
        db.historyDao().clearFor(playlistIds)
    }

    suspend fun get(url: String): WatchHistory? = db.historyDao().get(url)

    suspend fun upsert(item: WatchHistory) {
        db.historyDao().upsert(item)
    }

    suspend fun delete(url: String) {
        db.historyDao().delete(url)
    }

    suspend fun clear(playlistId: Long) {
        db.historyDao().clear(playlistId)
    }
}
