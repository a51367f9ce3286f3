/*
 * Toggles remote playback through CastHub, and does nothing when cast is null.
 */
package com.custom.iptvplayer.ui.screens.player

import com.custom.iptvplayer.cast.CastHub

internal class ToggleCastPlaybackAction(private val cast: CastHub?) : () -> Unit {
    override fun invoke() {
        cast?.togglePlayback()
    }
}
