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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

private class PlayPauseIcon(
    private val isPlaying: State<Boolean>
) : @Composable () -> Unit {

    /**
     * Reading isPlaying.value here makes the icon recompose whenever the playing state changes.
     */
    @Composable
    override fun invoke() {
        // The icon shows what a press would do: Pause while playing, PlayArrow otherwise.
        val icon: ImageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow
        // The description follows the same state so accessibility services announce the available
        // action.
        val description: String = if (isPlaying.value) "Pause" else "Play"
        Icon(
            imageVector        = icon,
            contentDescription = description,
            modifier           = Modifier.size(56.dp),
            tint               = Color.White
        )
    }
}
