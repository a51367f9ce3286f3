package com.custom.iptvplayer.data.model

import androidx.room.Entity

/** One category hidden for a given playlist and content type. */
@Entity(tableName = "hidden_categories", primaryKeys = ["playlistId", "contentType", "categoryId"])
data class HiddenCategory(
    val playlistId: Long,
    val contentType: ContentType,
    val categoryId: String,
)
