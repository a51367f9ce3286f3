package com.custom.iptvplayer.data.model

/** Where a playlist's channels come from. */
enum class PlaylistType { M3U, XTREAM }
