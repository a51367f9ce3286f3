/*
 * Draws a white skip-next icon whose content description says episode or channel.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class NextChannelIcon(
    private val isEpisode: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // isEpisode is fixed when the object is built, so switching between episode and channel
        // wording needs a new instance.
        Icon(
            Icons.Filled.SkipNext,
            if (isEpisode) "Next episode" else "Next channel", tint = Color.White
        )
    }
}
