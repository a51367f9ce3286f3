package com.custom.iptvplayer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Saved playback position of one stream; columns as created by MIGRATION_2_3. */
@Entity(tableName = "watch_history")
data class WatchHistory(
    @PrimaryKey val streamUrl: String,
    val playlistId: Long,
    val channelId: Long,
    val streamId: String,
    val name: String,
    val logoUrl: String?,
    val categoryId: String,
    val contentType: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
)
