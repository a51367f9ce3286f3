/*
 * Captures the view model and sidebar state so the favourites switch can be handed around as a
 * plain () -> Unit.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.runtime.MutableState

/** Switches to favorites and closes the sidebar. */
internal class SelectFavoritesAndClose(
    private val viewModel: HomeViewModel,
    private val sidebarOpen: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        viewModel.selectFavorites()
        sidebarOpen.value = false
    }
}
