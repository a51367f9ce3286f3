package com.custom.iptvplayer.ui.screens.home

import com.custom.iptvplayer.data.model.Channel

/** The star button of a channel row: toggles [channel] in the favourites. */
internal class ToggleFavoriteAction(
    private val viewModel: HomeViewModel,
    private val channel: Channel,
) : () -> Unit {

    override fun invoke() {
        viewModel.toggleFavorite(channel)
    }
}
