package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide, observable switch marking that showing the player on the secondary
 * display failed.
 */
object TvFallback {
    /**
     * Compose readers recompose whenever this flag changes.
     */
    var failed by mutableStateOf(false)
}
