/*
 * Player states: idle, buffering, playing, or an error with a message to show.
 */
package com.custom.iptvplayer.ui.screens.player

internal sealed class PlaybackState {
    object Idle : PlaybackState()
    object Buffering : PlaybackState()
    object Playing : PlaybackState()
    data class Error(val message: String) : PlaybackState()
}
