/*
 * Bundles a channel with its play callback, so that one no-argument call first closes the history
 * view and then plays that channel.
 */
package com.custom.iptvplayer.ui.screens.home

import androidx.compose.runtime.MutableState

import com.custom.iptvplayer.data.model.Channel

/** Hides the channel history and plays [channel]. */

internal class PlayChannelAndHideHistory(
    private val onPlayChannel: (Channel) -> Unit,
    private val channel: Channel,
    private val showHistory: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // History is hidden before playback is requested.
        showHistory.value = false
        onPlayChannel(channel)
    }
}
