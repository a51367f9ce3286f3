/*
 * This player listener copies each new Tracks snapshot into Compose state, so readers recompose
 * when the available tracks change.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks

class TracksListener(
    private val tracks: MutableState<Tracks>
) : Player.Listener {

    override fun onTracksChanged(t: Tracks) {
        tracks.value = t
    }
}
