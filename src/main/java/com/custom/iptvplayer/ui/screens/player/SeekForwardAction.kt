/*
 * This mirrors the back action: it seeks by +10_000 through the view model and reveals the
 * overlay.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.MutableState

internal class SeekForwardAction(
    private val viewModel: PlayerViewModel,
    private val showOverlay: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        viewModel.seekBy(10_000L)
        showOverlay.value = true
    }
}
