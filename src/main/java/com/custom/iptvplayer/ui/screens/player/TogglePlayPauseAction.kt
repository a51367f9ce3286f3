/*
 * Packages viewModel.togglePlayPause as a reusable no-argument callback object.
 */
package com.custom.iptvplayer.ui.screens.player

internal class TogglePlayPauseAction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() = viewModel.togglePlayPause()
}
