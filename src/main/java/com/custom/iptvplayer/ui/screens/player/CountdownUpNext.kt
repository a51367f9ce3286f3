/*
 * Counts secs down by one each second, then plays the up-next item.
 */
package com.custom.iptvplayer.ui.screens.player

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

internal suspend fun countdownUpNext(viewModel: PlayerViewModel, secs: MutableIntState) {
    while (secs.intValue > 0) {
        delay(1000); secs.intValue--
    }
    // This is reached immediately when secs starts at zero or below; if the coroutine is cancelled
    // during delay, it is never reached.
    viewModel.playUpNext()
}
