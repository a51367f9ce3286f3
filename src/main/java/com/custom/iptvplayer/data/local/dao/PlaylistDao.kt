/*
 * Room access to the playlists table. Lists put the active playlist first, then the newest
 * createdAt. switchTo clears and sets the active flag inside one transaction so that only one row
 * holds it, and observeActive takes the first active row it finds.
 */
package com.custom.iptvplayer.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.custom.iptvplayer.data.model.Playlist
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {

    @Query("SELECT * FROM playlists ORDER BY isActive DESC, createdAt DESC")
    fun observeAll(): Flow<List<Playlist>>

    @Query("SELECT * FROM playlists WHERE isEnabled = 1 ORDER BY isActive DESC, createdAt DESC")
    fun observeEnabled(): Flow<List<Playlist>>

    @Query("UPDATE playlists SET isEnabled = :on WHERE id = :id")
    suspend fun setEnabled(id: Long, on: Boolean)

    @Query("SELECT * FROM playlists ORDER BY isActive DESC, createdAt DESC")
    suspend fun getAll(): List<Playlist>

    @Query("SELECT * FROM playlists WHERE id = :id")
    suspend fun getById(id: Long): Playlist?

    @Query("SELECT * FROM playlists WHERE isActive = 1 LIMIT 1")
    fun observeActive(): Flow<Playlist?>

    /**
     * ABORT makes a key conflict throw instead of replacing the row; the returned Long is the new
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(playlist: Playlist): Long

    @Update
    suspend fun update(playlist: Playlist)

    @Delete
    suspend fun delete(playlist: Playlist)

    @Query("DELETE FROM playlists WHERE id = :id")
    suspend fun deleteById(id: Long)

    /** Deactivates every playlist. */
    @Query("UPDATE playlists SET isActive = 0")
    suspend fun clearActive()

    /**
     * On its own this leaves other playlists active; switchTo calls clearActive first.
     */
    @Query("UPDATE playlists SET isActive = 1 WHERE id = :id")
    suspend fun setActive(id: Long)

    /** Marks exactly one playlist as active, deactivating all others. */
    @Transaction
    suspend fun switchTo(id: Long) {
        // Under @Transaction the clear and the set commit together, so a failure between them
        // rolls both back rather than leaving no playlist active.
        clearActive()
        setActive(id)
    }

    /** Stores the account info (expiry + max connections). */
    @Query("UPDATE playlists SET expiresAt = :expiresAt, maxConnections = :maxConnections WHERE id = :id")
    suspend fun setAccountInfo(id: Long, expiresAt: Long?, maxConnections: Int)
}
