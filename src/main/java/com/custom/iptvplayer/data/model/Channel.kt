package com.custom.iptvplayer.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stream entry of a playlist; id defaults to 0 and contentType to LIVE unless given.
 */
@Entity(tableName = "channels")
data class Channel(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val streamId: String,
    val name: String,
    val logoUrl: String? = null,
    val streamUrl: String,
    val categoryId: String,
    val epgChannelId: String? = null,
    val channelNumber: Int = 0,
    val isFavorite: Boolean = false,
    val isAdultLocked: Boolean = false,
    @ColumnInfo(name = "type") val contentType: ContentType = ContentType.LIVE,
    val plot: String? = null,
    val rating: String? = null,
    /** Position in the source playlist. */
    val sortOrder: Int = 0,
    /** When this item was last played (ms); favourites are listed by it. */
    val lastWatched: Long = 0,
)
