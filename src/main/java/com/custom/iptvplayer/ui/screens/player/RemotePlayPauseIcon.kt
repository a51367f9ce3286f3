/*
 * Draws a 44 dp white play/pause icon for playback on the remote TV, driven by remotePlaying.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class RemotePlayPauseIcon(
    private val remotePlaying: State<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This works like PlayPauseIcon, but its descriptions say "on TV". Reading
        // remotePlaying.value subscribes this composable, so a state change swaps Pause and
        // PlayArrow.
        Icon(
            if (remotePlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            if (remotePlaying.value) "Pause on TV" else "Play on TV",
            Modifier.size(44.dp), tint = Color.White
        )
    }
}
