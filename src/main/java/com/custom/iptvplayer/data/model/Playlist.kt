package com.custom.iptvplayer.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved playlist: an M3U address or an Xtream account. Only one row is active at a time; the
 * enabled ones are shown together on Home.
 */
@Entity(tableName = "playlists")
data class Playlist(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val type: PlaylistType,
    val m3uUrl: String? = null,
    val xtreamServer: String? = null,
    val xtreamUsername: String? = null,
    val xtreamPassword: String? = null,
    val epgUrl: String? = null,
    val isActive: Boolean = false,
    @ColumnInfo(defaultValue = "1") val isEnabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val lastUpdated: Long = 0,
    /** Subscription end in milliseconds; null or 0 when unknown. */
    @ColumnInfo(defaultValue = "NULL") val expiresAt: Long? = null,
    @ColumnInfo(defaultValue = "0") val maxConnections: Int = 0,
)
