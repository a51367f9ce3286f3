/*
 * Callback that moves to the next channel, then sets showOverlay to true so the overlay is shown.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.MutableState

internal class PlayNextChannelAction(
    private val viewModel: PlayerViewModel,
    private val showOverlay: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.playNextChannel(); showOverlay.value =
            true
    }
}
