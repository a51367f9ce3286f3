package com.custom.iptvplayer.ui.screens.player

private class TogglePlayPauseAction(
    private val viewModel: PlayerViewModel
) : () -> Unit {

    override fun invoke() {
        // Unlike the seek actions, this leaves the overlay visibility untouched.
        viewModel.togglePlayPause()
    }
}
