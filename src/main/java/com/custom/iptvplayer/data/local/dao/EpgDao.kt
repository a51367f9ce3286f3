package com.custom.iptvplayer.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.custom.iptvplayer.data.model.EpgProgram
import kotlinx.coroutines.flow.Flow

@Dao
interface EpgDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(programs: List<EpgProgram>)

    /**
     * Removes every programme for every channel.
     */
    @Query("DELETE FROM epg_programs")
    suspend fun clearAll()

    /**
     * Strict <, so a programme ending exactly at beforeMillis is kept.
     */
    @Query("DELETE FROM epg_programs WHERE stopTime < :beforeMillis")
    suspend fun purgeOld(beforeMillis: Long)

    /** Total programmes kept that haven't ended yet. */
    @Query("SELECT COUNT(*) FROM epg_programs WHERE stopTime >= :nowMillis")
    suspend fun countFuture(nowMillis: Long): Int

    /** Every programme still airing at [nowMillis], across all channels. */
    @Query("SELECT * FROM epg_programs WHERE startTime <= :nowMillis AND stopTime >= :nowMillis")
    fun observeCurrent(nowMillis: Long): Flow<List<EpgProgram>>

    /** Every programme airing inside [fromMillis, toMillis). */
    @Query(
        "SELECT * FROM epg_programs " +
            "WHERE stopTime >= :fromMillis AND startTime < :toMillis " +
            "ORDER BY channelId, startTime",
    )
    /**
     * Overlap test: with from 10:00 and to 12:00, 09:30–10:30 is included and 12:00–13:00 is not.
     * A programme ending exactly at 10:00 is included.
     */
    fun observeWindow(fromMillis: Long, toMillis: Long): Flow<List<EpgProgram>>

    /** Programmes of one channel starting from [fromMillis], at most [limit]. */
    @Query(
        "SELECT * FROM epg_programs " +
            "WHERE channelId = :channelId AND startTime >= :fromMillis " +
            "ORDER BY startTime ASC LIMIT :limit",
    )
    /**
     * Only programmes starting at or after fromMillis are returned, so one already airing at
     * fromMillis is left out.
     */
    fun observeUpcoming(channelId: String, fromMillis: Long, limit: Int): Flow<List<EpgProgram>>

    /** Currently-airing programme for [channelId] at [nowMillis]. */
    @Query(
        "SELECT * FROM epg_programs " +
            "WHERE channelId = :channelId AND startTime <= :nowMillis AND stopTime >= :nowMillis " +
            "LIMIT 1",
    )
    /**
     * With no ORDER BY, overlapping programmes make the returned row arbitrary.
     */
    suspend fun getCurrentProgram(channelId: String, nowMillis: Long): EpgProgram?

    /**
     * Every programme airing inside [from, to] for the given TVG-ID set.
     *
     * Programs currently airing also match because the WHERE clause
     * accepts any overlap as long as they start before `to`.
     */
    @Query(
        "SELECT * FROM epg_programs " +
            "WHERE channelId IN (:channelIds) " +
            "  AND startTime < :toMillis " +
            "  AND stopTime >= :fromMillis " +
            "ORDER BY startTime ASC",
    )
    /**
     * An empty channelIds list matches nothing.
     */
    fun observeForChannelsInWindow(
        channelIds: List<String>,
        fromMillis: Long,
        toMillis: Long,
    ): Flow<List<EpgProgram>>

    /**
     * Programmes starting after [nowMillis] on channels that have one
     * airing at [nowMillis].
     */
    @Query(
        "SELECT * FROM epg_programs WHERE startTime > :nowMillis " +
            "AND channelId IN (SELECT channelId FROM epg_programs " +
            "WHERE startTime <= :nowMillis AND stopTime >= :nowMillis) " +
            "ORDER BY startTime ASC",
    )
    /**
     * Returns every later programme of those channels, not one per channel. The earliest per
     * channel is its next programme.
     */
    fun observeNext(nowMillis: Long): Flow<List<EpgProgram>>
}
