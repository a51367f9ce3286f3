/*
 * Draws a 44 dp white play/pause icon that follows a boolean playback State.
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

internal class PlayPauseIcon(
    private val playingNow: State<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading playingNow.value here subscribes this composable to the State, so any change
        // redraws it. When true it shows Pause, the action a tap would take, and when false it
        // shows PlayArrow. The description matches the icon.
        Icon(
            if (playingNow.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            if (playingNow.value) "Pause" else "Play", Modifier.size(44.dp), tint = Color.White
        )
    }
}
