package com.custom.iptvplayer.ui.screens.settings

import com.custom.iptvplayer.data.model.ContentType

/** Tab title of a content type. */
internal fun ContentType.label(): String = when (this) {
    ContentType.LIVE -> "Live TV"
    ContentType.MOVIE -> "Movies"
    ContentType.SERIES -> "Series"
}
