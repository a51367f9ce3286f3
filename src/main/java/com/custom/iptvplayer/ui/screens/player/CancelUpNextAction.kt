/*
 * Packages viewModel.cancelUpNext as a reusable no-argument callback object.
 */
package com.custom.iptvplayer.ui.screens.player

internal class CancelUpNextAction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelUpNext()
}
