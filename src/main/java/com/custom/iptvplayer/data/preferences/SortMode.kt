package com.custom.iptvplayer.data.preferences

/** Name orders for a channel list; DEFAULT keeps the repository's order. */
enum class SortMode {
    DEFAULT,
    NAME_ASC,
    NAME_DESC,
}
