/*
 * Room entity for one scheduled program, with start and stop times in milliseconds.
 */
package com.custom.iptvplayer.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Column channelId holds an epgChannelId string, not a Channel.id.
 */
@Entity(tableName = "epg_programs")
data class EpgProgram(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "channelId") val epgChannelId: String,
    val title: String,
    val description: String? = null,
    @ColumnInfo(name = "startTime") val startTimeMillis: Long,
    @ColumnInfo(name = "stopTime") val endTimeMillis: Long,
)
