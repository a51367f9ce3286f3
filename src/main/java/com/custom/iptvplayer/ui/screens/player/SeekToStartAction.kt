/*
 * Callback that seeks playback back to position 0, then sets showOverlay to true so the overlay
 * appears.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.MutableState

internal class SeekToStartAction(
    private val viewModel: PlayerViewModel,
    private val showOverlay: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.seekTo(0); showOverlay.value = true
    }
}
