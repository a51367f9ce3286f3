/*
 * Returns a handler that forwards each call to the view model's mute toggle.
 */
package com.custom.iptvplayer.ui.screens.player

internal fun ToggleMuteAction(viewModel: PlayerViewModel): () -> Unit = { viewModel.toggleMute() }
