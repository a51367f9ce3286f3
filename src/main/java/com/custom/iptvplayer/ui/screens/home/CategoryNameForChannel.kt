package com.custom.iptvplayer.ui.screens.home

import androidx.compose.runtime.State

import com.custom.iptvplayer.data.model.Channel

/** Maps a [Channel] to its category name from the preloaded map. */

internal class CategoryNameForChannel(
    private val categoryNameMap: State<Map<String, String>>,
) : (Channel) -> String? {

    /**
     * Key is "playlistId|contentType name|categoryId"; it must match the map's key format,
     * otherwise the name is null.
     */
    override fun invoke(c: Channel): String? = categoryNameMap.value[
        "${c.playlistId}|${c.contentType.name}|${c.categoryId}",
    ]
}
