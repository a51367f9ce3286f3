package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.Playlist

// A missing active playlist is represented by id -1
internal fun visibleChannelsParams(
    favoriteIds: List<Long>,
    active: Playlist?,
    categoryId: String?,
    query: String,
    type: ContentType
): HomeViewModel.Params =
    HomeViewModel.Params(
        favoriteIds,
        active?.id ?: -1L,
        categoryId,
        query,
        type
    )
