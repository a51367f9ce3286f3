/*
 * Picks the full-screen icon and its accessibility label from the given flag, showing the exit
 * icon while already full screen; it has no click handling of its own.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun FullScreenIcon(fullScreen: Boolean) {
    Icon(
        imageVector = if (fullScreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
        contentDescription = if (fullScreen) "Exit full screen" else "Full screen",
        tint = Color.White,
    )
}
