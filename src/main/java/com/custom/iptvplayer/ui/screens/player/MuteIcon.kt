/*
 * Shows the speaker-off icon while muted and the speaker icon otherwise, always tinted white; the
 * description is the same in both states and there is no click handling.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun MuteIcon(muted: Boolean) {
    Icon(
        imageVector = if (muted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
        contentDescription = "Mute",
        tint = Color.White,
    )
}
