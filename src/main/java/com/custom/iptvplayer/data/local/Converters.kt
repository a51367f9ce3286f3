/*
 * Stores PlaylistType as its constant name and reads it back with valueOf, which throws on an
 * unknown name.
 */
package com.custom.iptvplayer.data.local

import androidx.room.TypeConverter
import com.custom.iptvplayer.data.model.PlaylistType

class Converters {
    @TypeConverter
    fun fromPlaylistType(type: PlaylistType): String = type.name

    @TypeConverter
    fun toPlaylistType(value: String): PlaylistType = PlaylistType.valueOf(value)
}
