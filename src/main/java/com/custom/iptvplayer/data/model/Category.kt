/*
 * Room entity for one category of a playlist.
 */
package com.custom.iptvplayer.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The key includes the "type" column, so one categoryId can exist once per content type.
 */
@Entity(tableName = "categories", primaryKeys = ["playlistId", "type", "categoryId"])
data class Category(
    val playlistId: Long,
    val categoryId: String,
    val name: String,
    val sortOrder: Int = 0,
    @ColumnInfo(name = "type") val contentType: ContentType = ContentType.LIVE,
)
