/*
 * Returns a handler that asks the view model to reload, then shows the overlay.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.MutableState

internal fun ReloadAction(
    viewModel: PlayerViewModel,
    showOverlay: MutableState<Boolean>,
): () -> Unit =
    {
        viewModel.reload()
        showOverlay.value = true
    }
