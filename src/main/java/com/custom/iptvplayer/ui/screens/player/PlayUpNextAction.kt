/*
 * Packages viewModel.playUpNext as a reusable no-argument callback object.
 */
package com.custom.iptvplayer.ui.screens.player

internal class PlayUpNextAction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() = viewModel.playUpNext()
}
