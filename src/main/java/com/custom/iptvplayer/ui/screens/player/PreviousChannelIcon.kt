/*
 * Draws a white skip-previous icon whose content description says episode or channel.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class PreviousChannelIcon(
    private val isEpisode: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // isEpisode is fixed at construction, so changing between episode and channel wording
        // needs a new instance.
        Icon(
            Icons.Filled.SkipPrevious,
            if (isEpisode) "Previous episode" else "Previous channel", tint = Color.White
        )
    }
}
